package cn.melnorio.boot.autoconfigure.locks;

import java.util.UUID;

/**
 * 基于缓存锁接口定义
 * Instance Created By CachedDistributedLock
 *
 */
public interface CachedDistributedLock extends DistributedLock {

    /**
     * A lock is stored with this process's random id and the holder thread's id, e.g.
     * {@code 1b4e...:42}, so that releaseLock deletes only a key its own holder set.
     */
    String LOCK_OWNER = UUID.randomUUID() + ":";

    /**
     * 实现分布式锁
     *
     * @param key           锁定的KEY
     * @param expire        锁自动过期时间
     * @param retryTimes    重试次数
     * @param sleepMillis   重试间隔时间
     * @return 加锁结果
     */
    @Override
    default boolean lock(String key, long expire, int retryTimes, long sleepMillis) {
        // One first attempt plus up to retryTimes retries: retryTimes 3 gives at most 4 setCache
        // calls, and the debug lines show 2, 1, 0.
        String owner = LOCK_OWNER + Thread.currentThread().getId();
        boolean result = setCache(key, owner, expire);
        // 如果获取锁失败，按照传入的重试次数进行重试
        while ((!result) && retryTimes-- > 0) {
            try {
                LOGGER.debug("lock failed, retrying..." + retryTimes);
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // An interrupt while waiting gives up and reports the lock as not acquired.
                return false;
            }
            result = setCache(key, owner, expire);
        }
        return result;
    }

    /**
     * 对数据添加一个缓存
     *
     * @param key        the key
     * @param value      the value
     * @param expireMills the expire mills
     * @return 设置结果
     */
    boolean setCache(String key, String value, long expireMills);
}
