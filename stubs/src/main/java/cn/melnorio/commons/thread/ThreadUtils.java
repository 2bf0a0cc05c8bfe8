/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.thread;

public class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Sleeps the milliseconds; an interrupt ends the sleep and stays flagged.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
