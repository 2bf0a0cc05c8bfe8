package cn.melnorio.boot.autoconfigure.locks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * 分布式锁接口定义
 * Instance Created By DistributedLock
 *
 */
public interface DistributedLock extends Ordered {

    Logger LOGGER = LoggerFactory.getLogger(DistributedLock.class);

    /**
     * Equals Integer.MAX_VALUE - 1000, so lock implementations sort after most ordered beans but
     * ahead of beans left at the lowest precedence.
     */
    int DEFAULT_LOCK_PRECEDENCE = Ordered.LOWEST_PRECEDENCE - 1000;

    /**
     * 加锁方法
     *
     * @param key         the key
     * @param expire      the expire
     * @param retryTimes  the retry times
     * @param sleepMillis the sleep millis
     * @return the boolean
     */
    boolean lock(String key, long expire, int retryTimes, long sleepMillis);

    /**
     * 释放锁
     *
     * @param key the key
     * @return 是否成功
     */
    boolean releaseLock(String key);
}
