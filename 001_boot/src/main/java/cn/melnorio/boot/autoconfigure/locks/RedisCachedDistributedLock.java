package cn.melnorio.boot.autoconfigure.locks;

import java.util.Collections;

import javax.validation.constraints.NotNull;

import org.springframework.data.redis.connection.RedisStringCommands.SetOption;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.types.Expiration;

/**
 * 基于Redis实现分布式锁
 * Instance Created By RedisCachedDistributedLock
 *
 */
public class RedisCachedDistributedLock implements CachedDistributedLock {

    /**
     * Deletes the key only while it still holds the caller's value.
     */
    private static final DefaultRedisScript<Long> RELEASE_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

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
            // Deleting the key releases the lock, only if this thread holds it: once the lock has
            // expired and another caller took it, that caller's key stays. Any exception is
            // reported as false instead of propagating.
            stringRedisTemplate.execute(RELEASE_SCRIPT, Collections.singletonList(key), LOCK_OWNER + Thread.currentThread().getId());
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
                // SET NX succeeds only if the key is absent, which is what makes the lock
                // exclusive; the expiry in milliseconds is set in the same command.
                Boolean status = connection.set(key.getBytes(), value.getBytes(), Expiration.milliseconds(expireMills), SetOption.SET_IF_ABSENT);
                // A null reply counts as not acquired, so the caller retries or fails.
                return status != null && status;
            }
        });
    }

    @Override
    public int getOrder() {
        return DistributedLock.DEFAULT_LOCK_PRECEDENCE;
    }
}
