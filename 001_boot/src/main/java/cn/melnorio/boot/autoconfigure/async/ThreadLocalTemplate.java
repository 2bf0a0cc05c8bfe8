/*
 * Shared per-thread slots with fixed starting values; each thread lazily gets its own copy, and a
 * value set on a pooled thread stays until it is removed or overwritten.
 */
package cn.melnorio.boot.autoconfigure.async;

/**
 * @Description: ThreadLocal 注册模板
 **/
public class ThreadLocalTemplate {

    public static final ThreadLocal<String> THREAD_LOCAL_STRING = ThreadLocal.withInitial(() -> "");

    public static final ThreadLocal<Boolean> THREAD_LOCAL_BOOLEAN = ThreadLocal.withInitial(() -> false);

    public static final ThreadLocal<Long> THREAD_LOCAL_LONG = ThreadLocal.withInitial(() -> 1L);

    public static final ThreadLocal<Long> THREAD_LOCAL_REQUEST_ID = ThreadLocal.withInitial(() -> 1L);

    public static final ThreadLocal<String> THREAD_LOCAL_IP = ThreadLocal.withInitial(() -> "127.0.0.1");

}
