/*
 * Registers a common cache template for each of Hazelcast and Redis whose client classes are on
 * the classpath, so both, one or neither may appear. The Hazelcast branch also supplies a Config
 * assembled from any customizers, and the Redis branch wraps the StringRedisTemplate bean.
 */
package cn.melnorio.boot.autoconfigure.cache;

import cn.melnorio.boot.autoconfigure.cache.hazelcast.HazelCastConfigBuilder;
import cn.melnorio.boot.autoconfigure.cache.hazelcast.HazelCastConfigCustomizer;
import cn.melnorio.boot.autoconfigure.cache.hazelcast.WJeeHazelCastTemplate;
import cn.melnorio.boot.autoconfigure.cache.redis.WJeeRedisTemplate;

import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * @Description: 缓存装配，配置 HazelCast/redis 中的一种即可，项目启动时自动进行判断
 **/
@Configuration
public class CacheConfiguration {

    /**
     * HazelCast 配置
     */
    @ConditionalOnClass({HazelcastInstance.class})
    public static class WJeeHazelCastConfiguration {

        // Spring Boot's Hazelcast auto-configuration starts its instance from a Config bean when
        // one exists, so this one shapes the instance injected below.
        @Bean
        public Config hazelCastConfig(ObjectProvider<List<HazelCastConfigCustomizer>> customizerProviders) {
            return HazelCastConfigBuilder.build(customizerProviders);
        }

        @Bean
        public WJeeCacheTemplate<HazelcastInstance> wJeeHazelCastTemplate(HazelcastInstance hazelcastInstance) {
            return new WJeeHazelCastTemplate(hazelcastInstance);
        }
    }

    /**
     * Redis 配置
     */
    @ConditionalOnClass({RedisOperations.class})
    public static class WJeeRedisConfiguration {

        // With both stores present, two WJeeCacheTemplate beans exist, told apart by their type
        // argument at injection.
        @Bean
        public WJeeCacheTemplate<StringRedisTemplate> wJeeRedisTemplate(StringRedisTemplate stringRedisTemplate) {
            return new WJeeRedisTemplate(stringRedisTemplate);
        }
    }
}
