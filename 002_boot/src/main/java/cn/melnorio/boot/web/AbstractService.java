/*
 * Base for services: it gives subclasses a shared logger and the injected executor bean
 * "wjeeTaskExecutor", through which async hands off work.
 */
package cn.melnorio.boot.web;

import cn.melnorio.boot.async.MyThreadPoolTaskExecutor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractService
 *
 */
public abstract class AbstractService {

    protected static final Logger log = LoggerFactory.getLogger(AbstractService.class);

    /**
     * 异步线程池
     */
    @Resource(name = "wjeeTaskExecutor")
    protected MyThreadPoolTaskExecutor taskExecutor;

    /**
     * 提交异步线程
     *
     * @param runnable runnable
     */
    protected void async(Runnable runnable) {
        // taskExecutor is field-injected, so async works only once the container has injected it.
        taskExecutor.execute(runnable);
    }

}
