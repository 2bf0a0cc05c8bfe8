/*
 * Thread pool executor whose task decorator copies the submitting thread's MDC map when a task is
 * handed in. It installs that map on the worker thread for the task's run, then puts back whatever
 * MDC the worker had before.
 */
package cn.melnorio.boot.async;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 异步线程池: 任务带上提交线程的MDC(如TraceId), 以便日志串联
 */
public class MyThreadPoolTaskExecutor extends ThreadPoolTaskExecutor {

    private static final long serialVersionUID = 1L;

    public MyThreadPoolTaskExecutor() {
        setTaskDecorator(task -> {
            // Copied on the submitting thread when the decorator wraps the task, not later when
            // the task runs.
            Map<String, String> context = MDC.getCopyOfContextMap();
            return () -> {
                Map<String, String> previous = MDC.getCopyOfContextMap();
                setContext(context);
                try {
                    task.run();
                } finally {
                    // Restored in finally, so a task that throws does not leave the caller's MDC
                    // on the pooled thread for its next task.
                    setContext(previous);
                }
            };
        });
    }

    private static void setContext(Map<String, String> context) {
        // A null copy means no MDC was set, so the thread's MDC is cleared instead of being set.
        if (context == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }
}
