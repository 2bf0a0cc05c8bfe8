/*
 * Takes and releases a mutual-exclusion lock held as a Redis string key. lock writes a fresh
 * random owner value with SET NX and a lease expiry, retries every 500 ms until the wait budget
 * runs out, and wraps the key and owner in a NoneLock. unlock passes that pair to a Lua script
 * that deletes the key only while it still holds the owner value. Lock failures come back as null,
 * and unlock failures are logged rather than thrown.
 */
package cn.melnorio.boot.locks.impl;

import cn.melnorio.commons.lang.RandomUtils;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.commons.lock.DistributedLock;
import cn.melnorio.commons.lock.NoneLock;
import cn.melnorio.commons.thread.ThreadUtils;

import java.util.Collections;
import java.util.concurrent.locks.Lock;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.core.types.Expiration;

/**
 * 基于redis分布式锁
 */
public class RedisDistributedLockImpl implements DistributedLock, Ordered {
    private static final Logger log = LoggerFactory.getLogger(RedisDistributedLockImpl.class);
    /**
     * Runs GET and DEL as one script, so no other client can take the key between the compare and
     * the delete; it returns 1 when the key was deleted and 0 when the value differs.
     */
    private static final RedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);
    private final StringRedisTemplate stringRedisTemplate;

    public RedisDistributedLockImpl(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public NoneLock lock(String key, long lockWaitMills, long lockLeaseMills) {
        try {
            long checkIntervalMills = 500;
            // This is the ceiling of wait over interval. For example, 1200 ms gives 1200/500 = 2
            // with remainder 200, so 3 retries follow the first attempt. A wait of zero or less
            // gives no retries and a single attempt.
            long retryTimes = lockWaitMills % checkIntervalMills > 0 ? lockWaitMills / checkIntervalMills + 1 : lockWaitMills / checkIntervalMills;
            // A lease below 1 ms falls back to 30 s, so the key is always set with an expiry.
            long finalLockLeaseMills = lockLeaseMills < 1 ? 30000 : lockLeaseMills;
            // The holder's own value, so that unlock deletes only the lock this call took.
            String owner = RandomUtils.getUuid();
            boolean result = setCache(key, owner, finalLockLeaseMills);
            while (!result) {
                // The post-decrement tests the old count, so a count of 3 sleeps and retries
                // exactly 3 times before giving up.
                if (retryTimes-- <= 0) {
                    break;
                }
                if (log.isDebugEnabled()) {
                    log.debug("lock failed, retrying... {}", retryTimes);
                }
                ThreadUtils.sleep(checkIntervalMills);
                result = setCache(key, owner, finalLockLeaseMills);
            }
            // Null means the lock was not taken; unlock ignores null because it is not a NoneLock.
            return result ? NoneLock.of(key, owner) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void unlock(Lock lock) {
        try {
            if (!(lock instanceof NoneLock)) {
                return;
            }
            NoneLock noneLock = (NoneLock) lock;
            String key = noneLock.getName();
            if (StringUtils.isBlank(key)) {
                return;
            }
            // Deleted only while it still holds this lock's value: after the lease another caller may hold it.
            stringRedisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(key), noneLock.getValue());
        } catch (Exception e) {
            log.error("unlock fail", e);
        }
    }

    /**
     * Returns false when there is no template or the key or value is null. The key and its expiry
     * are set together (SET NX PX).
     */
    private boolean setCache(@NotNull String key, @NotNull String value, long expireMills) {
        // A null template yields false, so lock keeps retrying until its budget ends and then
        // returns null.
        return stringRedisTemplate != null && stringRedisTemplate.execute((RedisCallback<Boolean>) connection -> {
            if (key == null || value == null) {
                return false;
            }
            //上锁并同时设置过期时间
            Boolean status = connection.set(key.getBytes(), value.getBytes(), Expiration.milliseconds(expireMills), RedisStringCommands.SetOption.ifAbsent());
            return status != null && status;
        });
    }

    @Override
    public int getOrder() {
        // This is a larger order value than the Redisson implementation's, so it sorts after that
        // one.
        return Ordered.LOWEST_PRECEDENCE - 2000;
    }
}
