/*
 * Adds two default caches to the JCache manager after Spring Boot builds it: "wjee" with a
 * one-hour lifetime and "random" with a five-minute lifetime. Each cache is skipped if its name is
 * already listed in spring.cache.cache-names. Each created cache has String keys and values and
 * stores entries by value. Statistics and management are enabled, and read-through and
 * write-through are off. Each cache also gets a logging listener with a pass-all filter.
 */
package cn.melnorio.boot.autoconfigure.cache;

import cn.melnorio.commons.collection.CollectionUtils;

import javax.cache.CacheManager;
import javax.cache.configuration.FactoryBuilder;
import javax.cache.configuration.MutableCacheEntryListenerConfiguration;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.springframework.boot.autoconfigure.cache.JCacheManagerCustomizer;
import org.springframework.core.env.Environment;

/**
 * CacheManager配置，除元数据中指定的缓存之外，再动态创建默认的缓存
 */
public class JCacheManagerDefaultCustomizer implements JCacheManagerCustomizer {

    private final Environment environment;

    public JCacheManagerDefaultCustomizer(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void customize(CacheManager cacheManager) {
        String initCacheNames = environment.getProperty("spring.cache.cache-names");
        this.initCache(cacheManager, initCacheNames, "wjee", Duration.ONE_HOUR);
        this.initCache(cacheManager, initCacheNames, "random", Duration.FIVE_MINUTES);
    }

    private void initCache(CacheManager cacheManager, String initCacheNames, String cacheName, Duration duration) {
        // Names in spring.cache.cache-names are skipped because Spring Boot's JCache setup creates
        // those caches itself. JCache's createCache throws a CacheException for a name that
        // already exists.
        if (CollectionUtils.tokenizeToSet(initCacheNames, ",").contains(cacheName)) {
            return;
        }
        // The two true flags ask for old values to be delivered to the listener and for the
        // listener to run synchronously with the cache operation.
        MutableCacheEntryListenerConfiguration<String, String> entryListenerConfiguration = new MutableCacheEntryListenerConfiguration(
                FactoryBuilder.factoryOf(new JCacheEntryListener<>()),
                FactoryBuilder.factoryOf(new JCacheEntryFilter<>()),
                true,
                true);
        // CreatedExpiryPolicy counts the lifetime from creation only, and updates don't extend it.
        // For example, a "random" entry put at 0 min and updated at 4 min still expires at 5 min.
        cacheManager.createCache(cacheName, new MutableConfiguration()
                .addCacheEntryListenerConfiguration(entryListenerConfiguration)
                .setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(duration))
                .setTypes(String.class, String.class)
                .setStoreByValue(true)
                .setManagementEnabled(true)
                .setWriteThrough(false)
                .setReadThrough(false)
                .setStatisticsEnabled(true));
    }
}
