/*
 * Turns on Spring's annotation-driven caching, but only when the Ehcache class is on the
 * classpath. When spring.cache.type is jcache, it also adds a JCacheManagerDefaultCustomizer bean
 * that adds default caches to the JCache manager. The post-construct hook only writes a debug log
 * line.
 */
package cn.melnorio.boot.autoconfigure.cache;

import javax.annotation.PostConstruct;

import org.ehcache.core.Ehcache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * JCache Configuration
 * 当Ehcache被加入Classpath时，自动配置支持
 * <p>
 * 依赖jar
 * <p>
 * <dependency>
 * <groupId>org.ehcache</groupId>
 * <artifactId>ehcache</artifactId>
 * </dependency>
 * <p>
 * <dependency>
 * <groupId>org.ehcache</groupId>
 * <artifactId>ehcache-core</artifactId>
 * </dependency>
 */
@Configuration
@EnableCaching
@ConditionalOnClass({Ehcache.class})
public class JCacheConfiguration {

    private final static Logger log = LoggerFactory.getLogger(JCacheConfiguration.class);

    @PostConstruct
    public void postConstructLog() {
        log.debug("WJeeBoot::CacheConfiguration Post Construct...");
    }

    /**
     * JCache 默认实例化
     */
    @Bean
    @ConditionalOnProperty(prefix = "spring.cache", value = "type", havingValue = "jcache")
    public JCacheManagerDefaultCustomizer jCacheManagerDefaultCustomizer(Environment environment) {
        // The Environment is passed in so that the customizer reads spring.cache.cache-names when
        // customize runs, not when this bean is built.
        return new JCacheManagerDefaultCustomizer(environment);
    }

}
