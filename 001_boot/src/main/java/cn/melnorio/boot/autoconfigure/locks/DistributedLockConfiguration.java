/*
 * Registers the Redis-backed lock together with the aspect that applies locks to annotated
 * methods. The nested class contributes both beans only when StringRedisTemplate is on the
 * classpath, so without Spring Data Redis neither is created.
 */
package cn.melnorio.boot.autoconfigure.locks;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 分布式锁配置
 * Instance Created By DistributedLockConfiguration
 *
 */
@Configuration
public class DistributedLockConfiguration {

    /**
     * Redis缓存实现分布式锁
     */
    @ConditionalOnClass(StringRedisTemplate.class)
    public static class RedisDistributedLockConfiguration {

        /**
         * 注入RedisCachedDistributedLock Bean
         *
         * @return the redis cached distributed lock
         */
        @Bean
        public RedisCachedDistributedLock redisDistributedLock(ObjectProvider<StringRedisTemplate> templateObjectProvider) {
            // getIfAvailable returns null instead of failing when no StringRedisTemplate bean is
            // defined.
            return new RedisCachedDistributedLock(templateObjectProvider.getIfAvailable());
        }

        /**
         * 注入DistributedLockAspect Bean
         *
         * @return the distributed lock aspect
         */
        @Bean
        public DistributedLockAspect redisDistributedLockAspect(ObjectProvider<List<DistributedLock>> distributedLocks) {
            // The aspect receives every DistributedLock bean, including the Redis lock above, and
            // uses the first one in that list.
            return new DistributedLockAspect(distributedLocks);
        }
    }
}
