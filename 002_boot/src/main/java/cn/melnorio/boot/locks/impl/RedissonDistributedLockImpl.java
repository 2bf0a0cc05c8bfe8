/*
 * Delegates locking to a Redisson RLock named by the key. lock tries to acquire it within the wait
 * time with the given lease and returns that same RLock only on success, otherwise null. unlock
 * releases only objects that are RLocks. Its order value is below the Redis implementation's, so
 * it sorts ahead of that one among Ordered beans.
 */
package cn.melnorio.boot.locks.impl;

import cn.melnorio.commons.lock.DistributedLock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * 基于redisson分布式锁
 */
public class RedissonDistributedLockImpl implements DistributedLock, Ordered {
    private static final Logger log = LoggerFactory.getLogger(RedissonDistributedLockImpl.class);
    private final RedissonClient redissonClient;

    public RedissonDistributedLockImpl(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    @Override
    public RLock lock(String key, long lockWaitMills, long lockLeaseMills) {
        try {
            RLock lock = redissonClient.getLock(key);
            if (lock == null) {
                return null;
            }
            boolean lockResult = lock.tryLock(lockWaitMills, lockLeaseMills, TimeUnit.MILLISECONDS);
            return lockResult ? lock : null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the throw, so callers can still see the
            // interruption after getting null.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void unlock(Lock lock) {
        try {
            if (!(lock instanceof RLock)) {
                return;
            }
            RLock rLock = (RLock) lock;
            // Any failure from the release is caught and logged below, not rethrown to the caller.
            rLock.unlock();
        } catch (Exception e) {
            log.error("unlock fail", e);
        }
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE - 5000;
    }
}
