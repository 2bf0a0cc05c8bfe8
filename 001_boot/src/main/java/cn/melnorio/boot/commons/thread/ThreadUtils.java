/*
 * Keeps one pool that is built when the class initialises and sized from the processor count. It
 * also offers a sleep helper that rethrows interruption as an unchecked exception.
 */
package cn.melnorio.boot.commons.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * 线程工具类
 * </p>
 */
public class ThreadUtils {

    private static final ThreadPoolExecutor THREAD_POOL;

    static {
        THREAD_POOL = getThreadPool();
    }

    private static final ThreadPoolExecutor getThreadPool() {
        int processors = Runtime.getRuntime().availableProcessors();
        // With 4 processors this gives 20 core threads and at most 80, and idle extra threads end
        // after 300 seconds. Tasks wait in a fair queue of 200 before any extra thread starts.
        return new ThreadPoolExecutor(processors * 5, processors * 20, 300, TimeUnit.SECONDS, new ArrayBlockingQueue<>(200, true));
    }

    public static void sleep(Long seconds) {
        try {
            Thread.sleep(1000 * seconds);
        } catch (InterruptedException e) {
            throw new RuntimeException("Thread Sleep Error", e);
        }
    }

    /**
     * 线程池方式执行
     */
    public static void execute(Runnable runnable) {
        THREAD_POOL.execute(runnable);
    }

}
