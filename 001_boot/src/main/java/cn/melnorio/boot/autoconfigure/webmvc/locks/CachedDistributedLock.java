package cn.melnorio.boot.autoconfigure.webmvc.locks;

import java.util.UUID;

/**
 * Adds retrying on top of a single setCache call, which reports whether the key was newly set.
 */
public interface CachedDistributedLock extends DistributedLock {

    /**
     * A lock is stored with this process's random id and the holder thread's id, e.g.
     * {@code 1b4e...:42}, so that releaseLock deletes only a key its own holder set.
     */
    String LOCK_OWNER = UUID.randomUUID() + ":";

    /**
     * Set cache for the locking key.
     *
     * @param key        locking key
     * @param value      locking value
     * @param expireMills expired milliseconds
     * @return is this operation success
     */
    boolean setCache(String key, String value, long expireMills);

    @Override
    default boolean lock(String key, long expire, int retryTimes, long sleepMillis) {
        // The first attempt is not counted as a retry. With retryTimes 3, setCache is called up to
        // 4 times, with sleepMillis between calls.
        String owner = LOCK_OWNER + Thread.currentThread().getId();
        boolean result = setCache(key, owner, expire);
        // 如果获取锁失败，按照传入的重试次数进行重试
        while ((!result) && retryTimes-- > 0) {
            try {
                LOGGER.debug("lock failed, retrying..." + retryTimes);
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the retries, and the lock is reported as not
                // acquired.
                return false;
            }
            result = setCache(key, owner, expire);
        }
        return result;
    }

}
