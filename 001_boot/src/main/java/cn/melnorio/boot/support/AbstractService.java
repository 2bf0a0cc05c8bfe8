/*
 * Base for services that hands runnables to the executor bean named wjeeTaskExecutor and exposes
 * the servlet request bound to the current thread.
 */
package cn.melnorio.boot.support;

import java.util.concurrent.Executor;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class AbstractService {

    @Resource(name = "wjeeTaskExecutor")
    protected Executor taskExecutor;

    /**
     * 提交任务到线程池
     *
     * @param runnable runnable
     */
    protected void async(Runnable runnable) {
        taskExecutor.execute(runnable);
    }

    /**
     * 获取request
     *
     * @return HttpServletRequest
     */
    public HttpServletRequest getRequest() {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Null when no request is bound to the calling thread, for example on a pool thread
        // running an async task.
        return servletRequestAttributes != null ? servletRequestAttributes.getRequest() : null;
    }

}
