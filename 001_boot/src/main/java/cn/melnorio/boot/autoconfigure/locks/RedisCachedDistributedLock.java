package cn.melnorio.boot.autoconfigure.locks;

import cn.melnorio.commons.constants.enums.YesNoEnum;

import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 基于Redis实现分布式锁
 * Instance Created By RedisCachedDistributedLock
 *
 */
public class RedisCachedDistributedLock implements CachedDistributedLock {

    /**
     * the Redis template
     */
    private final StringRedisTemplate stringRedisTemplate;


    /**
     * Instantiates a new Redis cached distributed lock.
     *
     * @param stringRedisTemplate the string redis template
     */
    public RedisCachedDistributedLock(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public boolean releaseLock(String key) {
        try {
            // Deleting the key releases the lock; any exception is reported as false instead of
            // propagating.
            stringRedisTemplate.delete(key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean setCache(@NotNull String key, @NotNull String value, long expireMills) {
        return stringRedisTemplate.execute((RedisCallback<Boolean>) connection -> {
            if (key == null || value == null) {
                return false;
            } else {
                // SETNX succeeds only if the key is absent, which is what makes the lock
                // exclusive.
                Boolean status = connection.setNX(key.getBytes(), YesNoEnum.YES.getCode().getBytes());
                // A null reply counts as not acquired, so the caller retries or fails.
                if (status == null || !status) {
                    return false;
                } else {
                    // The expiry is applied in milliseconds after the key has been created.
                    return stringRedisTemplate.expire(key, expireMills, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    @Override
    public int getOrder() {
        return DistributedLock.DEFAULT_LOCK_PRECEDENCE;
    }
}
