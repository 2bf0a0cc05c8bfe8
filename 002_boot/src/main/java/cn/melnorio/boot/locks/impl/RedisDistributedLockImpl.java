package cn.melnorio.boot.locks.impl;

import cn.melnorio.commons.enums.YesNoEnum;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.commons.lock.DistributedLock;
import cn.melnorio.commons.lock.NoneLock;
import cn.melnorio.commons.thread.ThreadUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 基于redis分布式锁
 */
public class RedisDistributedLockImpl implements DistributedLock, Ordered {
    private static final Logger log = LoggerFactory.getLogger(RedisDistributedLockImpl.class);
    private final StringRedisTemplate stringRedisTemplate;

    public RedisDistributedLockImpl(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public NoneLock lock(String key, long lockWaitMills, long lockLeaseMills) {
        try {
            long checkIntervalMills = 500;
            // Round the wait up to whole 500 ms intervals. For example, 1200 ms gives 3 retries,
            // 1000 ms gives 2, and 0 or less gives none, so only the first attempt is made.
            long retryTimes = lockWaitMills % checkIntervalMills > 0 ? lockWaitMills / checkIntervalMills + 1 : lockWaitMills / checkIntervalMills;
            // A lease below 1 ms falls back to 30000 ms, so the key always gets an expiry.
            long finalLockLeaseMills = lockLeaseMills < 1 ? 30000 : lockLeaseMills;
            boolean result = setCache(key, YesNoEnum.YES.getCode(), finalLockLeaseMills);
            while (!result) {
                // The count is tested before it is decremented, so there are at most retryTimes
                // sleeps and retryTimes + 1 attempts in all.
                if (retryTimes-- <= 0) {
                    break;
                }
                if (log.isDebugEnabled()) {
                    log.debug("lock failed, retrying... {}", retryTimes);
                }
                ThreadUtils.sleep(checkIntervalMills);
                result = setCache(key, YesNoEnum.YES.getCode(), finalLockLeaseMills);
            }
            // Null means the lock was not acquired. Any exception also ends here as null.
            return result ? NoneLock.of(key) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void unlock(Lock lock) {
        try {
            // Locks from other implementations are ignored, and so are null locks.
            if (!(lock instanceof NoneLock)) {
                return;
            }
            NoneLock noneLock = (NoneLock) lock;
            String key = noneLock.getName();
            if (StringUtils.isBlank(key)) {
                return;
            }
            stringRedisTemplate.delete(key);
        } catch (Exception e) {
            log.error("unlock fail", e);
        }
    }

    /**
     * Returns false when there is no template or the key or value is null. The expiry is set only
     * after setNX succeeds.
     */
    private boolean setCache(@NotNull String key, @NotNull String value, long expireMills) {
        return stringRedisTemplate != null && stringRedisTemplate.execute((RedisCallback<Boolean>) connection -> {
            if (key == null || value == null) {
                return false;
            }
            Boolean status = connection.setNX(key.getBytes(), YesNoEnum.YES.getCode().getBytes());
            //上锁成功，设置过期时间
            if (status != null && status) {
                return stringRedisTemplate.expire(key, expireMills, TimeUnit.MILLISECONDS);
            } else {
                return false;
            }
        });
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE - 2000;
    }
}
