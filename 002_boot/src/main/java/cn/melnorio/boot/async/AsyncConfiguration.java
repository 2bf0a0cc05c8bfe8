/*
 * Turns on Spring's @Async and scheduling support and provides the executor and uncaught-exception
 * handler that async methods use. The pool is sized from the async section of WJeeProperties, with
 * fallbacks when values are missing or not positive.
 */
package cn.melnorio.boot.async;

import cn.melnorio.boot.WJeeProperties;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableAsync
@EnableScheduling
@EnableConfigurationProperties(WJeeProperties.class)
public class AsyncConfiguration implements AsyncConfigurer {

    private final WJeeProperties wJeeProperties;

    public AsyncConfiguration(WJeeProperties wJeeProperties) {
        this.wJeeProperties = wJeeProperties;
    }

    /**
     * 注册getAsyncExecutor返回的bean，作为异步任务线程池，线程池参数取自WJeeProperties中的async配置。
     *
     * @return MyThreadPoolTaskExecutor，BeanName为wjeeTaskExecutor
     * @see AsyncConfigurer#getAsyncExecutor()
     */
    @Bean(name = "wjeeTaskExecutor")
    @Override
    public MyThreadPoolTaskExecutor getAsyncExecutor() {
        WJeeProperties.AsyncConfig async = wJeeProperties.getAsync();
        // A missing or non-positive setting falls back to 256 maximum threads. The same rule gives
        // a queue capacity of 1000.
        int maxPoolSize = async != null && async.getMaxPoolSize() > 0 ? async.getMaxPoolSize() : 256;
        int queueCapacity = async != null && async.getQueueCapacity() > 0 ? async.getQueueCapacity() : 1000;
        int processors = Runtime.getRuntime().availableProcessors();
        // Falls back to twice the processor count when the value is unset or at most 1, so a
        // configured 1 is ignored. For example, 8 processors give 16 core threads.
        int corePoolSize = (async == null || async.getCorePoolSize() == null || async.getCorePoolSize() <= 1) ? 2 * processors : async.getCorePoolSize();

        MyThreadPoolTaskExecutor executor = new MyThreadPoolTaskExecutor();
        executor.setCorePoolSize(Math.max(corePoolSize, 1));
        executor.setMaxPoolSize(maxPoolSize);
        executor.setQueueCapacity(queueCapacity);
        executor.setThreadNamePrefix("wjee-pool-");
        // Once every thread is busy and the queue is full, further submissions throw
        // RejectedExecutionException.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        return executor;
    }

    /**
     * 异步任务异常处理
     */
    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Handles exceptions from void @Async methods by logging them. Methods that return a
        // Future report their errors through the Future instead.
        return new SimpleAsyncUncaughtExceptionHandler();
    }

}
