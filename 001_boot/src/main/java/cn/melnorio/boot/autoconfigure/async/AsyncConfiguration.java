/*
 * Enables @Async and, by implementing AsyncConfigurer, makes the wjeeTaskExecutor pool the default
 * executor for async methods. Exceptions escaping void async methods are logged by
 * SimpleAsyncUncaughtExceptionHandler.
 */
package cn.melnorio.boot.autoconfigure.async;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description: 异步任务配置，线程池 Bean 名为 wjeeTaskExecutor
 **/
@Configuration
@EnableAsync
public class AsyncConfiguration implements AsyncConfigurer {

    @Bean(name = "wjeeTaskExecutor")
    @Override
    public ThreadPoolTaskExecutor getAsyncExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The core size is twice the CPU count, so 8 processors give 16 threads. The pool only
        // grows past the core size, toward 256, once the 1000-slot queue is full. AbortPolicy then
        // rejects further submissions with an exception.
        executor.setCorePoolSize(2 * Runtime.getRuntime().availableProcessors());
        executor.setMaxPoolSize(256);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("wjee-pool-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        return executor;
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return new SimpleAsyncUncaughtExceptionHandler();
    }
}
