/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lock;

import java.util.concurrent.locks.Lock;

/**
 * A lock shared by all instances of an application. Times are milliseconds.
 */
public interface DistributedLock {

    /**
     * The held lock, or null when it was not acquired within the wait time.
     */
    Lock lock(String key, long lockWaitMills, long lockLeaseMills);

    void unlock(Lock lock);
}
