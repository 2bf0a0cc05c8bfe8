package cn.melnorio.boot.autoconfigure.support;

import cn.melnorio.boot.exception.BusinessException;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

/**
 * Every operation returns null unless a subclass overrides it. Callers must handle null.
 */
public abstract class BaseService<T, ID extends Serializable> {

    /**
     * Needs a bean named "wjeeTaskExecutor" in the context.
     */
    @Resource(name = "wjeeTaskExecutor")
    protected Executor taskExecutor;

    /**
     * 执行异步任务
     *
     * @param runnable
     */
    protected void executeAsyncTask(Runnable runnable) {
        // The runnable runs on the executor's thread. Its exceptions do not reach the caller.
        taskExecutor.execute(runnable);
    }

    /**
     * 分页
     *
     * @param t
     * @param page
     * @return
     * @throws BusinessException
     */
    public Pagination<T> page(T t, Paging page) throws BusinessException {
        // Null here is why convertResponseBody accepts a null pagination.
        return null;
    }

    /**
     * 保存
     *
     * @param t
     * @return
     * @throws BusinessException
     */
    public Integer save(T t) throws BusinessException {
        return null;
    }

    /**
     * 删除
     *
     * @param id
     * @return
     * @throws BusinessException
     */
    public Integer delete(ID id) throws BusinessException {
        return null;
    }

    /**
     * 获取单条记录
     *
     * @param id
     * @return
     * @throws BusinessException
     */
    public T select(ID id) throws BusinessException {
        return null;
    }

    /**
     * 筛选
     *
     * @param t
     * @return
     * @throws BusinessException
     */
    public List<T> filter(T t) throws BusinessException {
        return null;
    }
}
