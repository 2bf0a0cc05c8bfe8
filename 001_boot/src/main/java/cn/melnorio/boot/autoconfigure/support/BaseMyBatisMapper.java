package cn.melnorio.boot.autoconfigure.support;

import cn.melnorio.commons.domain.Paging;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.Serializable;
import java.util.List;

/**
 * CRUD contract. page() adds paging on top of filter().
 */
public interface BaseMyBatisMapper<T, Key extends Serializable> {

    /**
     * 插入
     *
     * @param t
     * @return
     */
    Integer insert(T t);

    /**
     * 删除
     *
     * @param key
     * @return
     */
    Integer delete(Key key);

    /**
     * 获取一条记录
     *
     * @param key
     * @return
     */
    T select(Key key);

    /**
     * 更新
     *
     * @param t
     * @return
     */
    Integer update(T t);

    /**
     * 数据查询列表
     *
     * @param t
     * @return
     */
    List<T> filter(T t);

    /**
     * 分页加载
     *
     * @param t
     * @param pageNo
     * @param pageSize
     */
    default PageInfo<T> page(T t, Integer pageNo, Integer pageSize) {
        // PageHelper applies to the next query on this thread. filter must run right after, with
        // no other query in between.
        PageHelper.startPage(pageNo, pageSize);
        List<T> dataList = filter(t);
        return new PageInfo<T>(dataList);
    }

    /**
     * 分页加载
     *
     * @param t
     * @param paging
     */
    default PageInfo<T> page(T t, Paging paging) {
        // Page numbers pass through unchanged. PageHelper counts pages from 1, so no shift is
        // needed.
        return page(t, paging.getPageNo(), paging.getPageSize());
    }

}
