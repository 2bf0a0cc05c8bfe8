/*
 * Registers a lock implementation for each Redis client type the application has, plus the aspect
 * that uses them. The Redis and Redisson beans are each created only when their client class is on
 * the classpath and a client bean exists. The aspect bean has no condition and receives every
 * DistributedLock bean but uses only the first, so with both clients present the list order picks
 * the implementation.
 */
package cn.melnorio.boot.locks;

import cn.melnorio.boot.locks.impl.RedisDistributedLockImpl;
import cn.melnorio.boot.locks.impl.RedissonDistributedLockImpl;
import cn.melnorio.commons.lock.DistributedLock;

import java.util.List;
import java.util.Objects;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

@Configuration
public class DistributedLockConfiguration {

    @Configuration
    @ConditionalOnClass(StringRedisTemplate.class)
    public static class RedisLockConfiguration {

        @Bean
        @ConditionalOnBean(StringRedisTemplate.class)
        public RedisDistributedLockImpl redisDistributedLock(ObjectProvider<List<StringRedisTemplate>> templateObjectProvider) {
            // With several StringRedisTemplate beans only the first is used; requireNonNull fails
            // at startup if the provider yields no list, and the assert only runs with assertions
            // enabled.
            StringRedisTemplate stringRedisTemplate = Objects.requireNonNull(templateObjectProvider.getIfAvailable()).stream().findFirst().orElse(null);
            assert stringRedisTemplate != null;
            return new RedisDistributedLockImpl(stringRedisTemplate);
        }
    }

    @Configuration
    @ConditionalOnClass(RedissonClient.class)
    public static class RedissonLockConfiguration {

        @Bean
        @ConditionalOnBean(RedissonClient.class)
        public RedissonDistributedLockImpl redissonDistributedLock(ObjectProvider<List<RedissonClient>> redissonClientObjectProvider) {
            // Same selection as for the Redis template: the first RedissonClient bean backs the
            // lock.
            RedissonClient redissonClient = Objects.requireNonNull(redissonClientObjectProvider.getIfAvailable()).stream().findFirst().orElse(null);
            assert redissonClient != null;
            return new RedissonDistributedLockImpl(redissonClient);
        }
    }

    /**
     * Takes the provider rather than the list, so the aspect can still be created when no lock
     * bean exists.
     */
    @Bean
    public DistributedLockAspect redisDistributedLockAspect(ObjectProvider<List<DistributedLock>> distributedLocks) {
        return new DistributedLockAspect(distributedLocks);
    }
}
