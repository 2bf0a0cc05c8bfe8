package cn.melnorio.boot.autoconfigure.webmvc.locks;

import java.util.Collections;

import javax.validation.constraints.NotNull;

import org.springframework.data.redis.connection.RedisStringCommands.SetOption;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.types.Expiration;

public class RedisDistributedLock implements CachedDistributedLock {

    /**
     * Deletes the key only while it still holds the caller's value.
     */
    private static final DefaultRedisScript<Long> RELEASE_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    private StringRedisTemplate stringRedisTemplate;

    public RedisDistributedLock(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public boolean releaseLock(String lockKey) {
        try {
            // The key is deleted only while it holds this thread's value, so a lock that expired
            // and was taken by another caller stays. Any exception from Redis is reported as false.
            stringRedisTemplate.execute(RELEASE_SCRIPT, Collections.singletonList(lockKey), LOCK_OWNER + Thread.currentThread().getId());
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
                // The value and the expiry are set with the key in one SET NX PX command.
                Boolean status = connection.set(key.getBytes(), value.getBytes(), Expiration.milliseconds(expireMills), SetOption.SET_IF_ABSENT);
                if (status != null && status) {
                    return true;
                }
            }
            return false;
        });
    }
}
