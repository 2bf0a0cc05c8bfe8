/*
 * Provides static conversions between the project's paging types and the MyBatis-Plus Page.
 * ofPaging turns a request's page number and size into a Page for a query. toPagination turns the
 * filled Page back into a Pagination, mapping each record to the target type.
 */
package cn.melnorio.boot.autoconfigure.mybatis;

import cn.melnorio.boot.commons.math.NumberUtils;
import cn.melnorio.commons.domain.Pagination;
import cn.melnorio.commons.domain.Paging;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * MBP辅助类，用于将 cn.melnorio.commons.domain.Paging 转换到 com.baomidou.mybatisplus.extension.plugins.pagination.Page，
 * 以及将 Page 转换到 cn.melnorio.commons.domain.Pagination
 *
 */
public class Mbps {

    /**
     * 转换Paging为Page对象
     *
     * @param paging
     * @return
     */
    public static <T> Page<T> ofPaging(Paging paging) {
        // Page number becomes the Page's current page and page size its size; the Page's records
        // and total start empty until a query fills them.
        return new Page<>(paging.getPageNo(), paging.getPageSize());
    }

    /**
     * 将Mbp Page的T转换至目标类型R的Pagination
     *
     * @param page
     * @param function
     * @param <T>
     * @param <R>
     * @return
     */
    public static <T, R> Pagination<R> toPagination(Page<T> page, Function<T, R> function) {
        final Pagination<R> pagination = new Pagination<>();
        // Page keeps current, size and total as long, and each value is narrowed through
        // NumberUtils.longToInt before it goes into the int fields of Pagination.
        pagination.setPageNo(NumberUtils.longToInt(page.getCurrent()));
        pagination.setPageSize(NumberUtils.longToInt(page.getSize()));
        pagination.setTotal(NumberUtils.longToInt(page.getTotal()));
        // The mapping function runs once per record, in the page's record order.
        pagination.setList(page.getRecords().stream().map(function).collect(Collectors.toList()));
        return pagination;
    }
}
