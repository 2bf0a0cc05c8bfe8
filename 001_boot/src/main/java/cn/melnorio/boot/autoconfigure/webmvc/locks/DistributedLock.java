package cn.melnorio.boot.autoconfigure.webmvc.locks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现多种缓存未来统一分布式锁使用的接口，作为扩展保留
 * <p>
 * Lock tool utility.
 */
public interface DistributedLock {

    /**
     * An interface constant, so implementations such as the default retry loop can log without a
     * logger of their own.
     */
    Logger LOGGER = LoggerFactory.getLogger(DistributedLock.class);

    /**
     * Request a DistributedLock for the given key, retrying the given number of times
     * with the given interval while the lock can not be acquired.
     *
     * @param lockKey        locking key
     * @param expireMills    expired mills
     * @param retryTimes     retry times
     * @param retryIntervals retry intervals
     * @return is this operation success
     */
    boolean lock(String lockKey, long expireMills, int retryTimes, long retryIntervals);

    /**
     * Release lock by removing the key.
     *
     * @param key        locking key
     * @return release key success
     */
    boolean releaseLock(String key);

}
