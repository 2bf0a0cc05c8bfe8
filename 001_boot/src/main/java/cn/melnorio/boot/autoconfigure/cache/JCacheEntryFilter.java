/*
 * Accepts every cache entry event, so an attached listener sees them all. It is Serializable
 * because the JCache FactoryBuilder.factoryOf instance form requires it.
 */
package cn.melnorio.boot.autoconfigure.cache;

import java.io.Serializable;

import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryEventFilter;
import javax.cache.event.CacheEntryListenerException;

/**
 * JSR107 CacheEntryFilter
 *
 * @param <K> 缓存Key
 * @param <V> 缓存值
 */
public class JCacheEntryFilter<K, V> implements CacheEntryEventFilter<K, V>, Serializable {

    @Override
    public boolean evaluate(CacheEntryEvent<? extends K, ? extends V> cacheEntryEvent) throws CacheEntryListenerException {
        // Returning true means no event is ever filtered out.
        return true;
    }
}
