package cn.melnorio.boot.autoconfigure.webmvc.locks;

import cn.melnorio.commons.constants.enums.YesNoEnum;

import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisDistributedLock implements CachedDistributedLock {

    private StringRedisTemplate stringRedisTemplate;

    public RedisDistributedLock(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public boolean releaseLock(String lockKey) {
        try {
            // The key is deleted without checking its stored value. Any exception from Redis is
            // reported as false.
            stringRedisTemplate.delete(lockKey);
            return true;
        } catch (Exception ignored) {

        }
        return false;
    }

    @Override
    public boolean setCache(@NotNull String key, @NotNull String value, long expireMills) {
        return stringRedisTemplate.execute((RedisCallback<Boolean>) connection -> {
            // A null key or value returns false without touching Redis.
            if (key != null && value != null) {
                // The stored value is always YesNoEnum.YES's code, and the value argument only takes
                // part in the null check.
                Boolean status = connection.setNX(key.getBytes(), YesNoEnum.YES.getCode().getBytes());
                if (status != null && status) {
                    // The expiry is set in a second call, only after setNX created the key. Its
                    // result becomes the lock result.
                    return stringRedisTemplate.expire(key, expireMills, TimeUnit.MILLISECONDS);
                }
            }
            return false;
        });
    }
}
