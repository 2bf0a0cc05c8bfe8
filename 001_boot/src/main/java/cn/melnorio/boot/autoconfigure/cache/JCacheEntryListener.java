/*
 * Logs created, updated, expired and removed cache entry events at info level. Each of the four
 * callbacks hands its batch to logEvent, which writes one line per event. That line holds the
 * cache name, key, event type, old value and new value. The class is Serializable so that
 * JCacheManagerDefaultCustomizer can wrap an instance with FactoryBuilder.factoryOf.
 */
package cn.melnorio.boot.autoconfigure.cache;

import java.io.Serializable;

import javax.cache.event.CacheEntryCreatedListener;
import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryExpiredListener;
import javax.cache.event.CacheEntryListenerException;
import javax.cache.event.CacheEntryRemovedListener;
import javax.cache.event.CacheEntryUpdatedListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSR107 CacheEntryListener,缓存事件监听器
 *
 * @param <K> 缓存Key
 * @param <V> 缓存值    
 */
public class JCacheEntryListener<K, V> implements CacheEntryCreatedListener<K, V>, CacheEntryUpdatedListener<K, V>, CacheEntryExpiredListener<K, V>, CacheEntryRemovedListener<K, V>, Serializable {

    private final static Logger log = LoggerFactory.getLogger(JCacheEntryListener.class);

    @Override
    public void onCreated(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents) throws CacheEntryListenerException {
        logEvent(cacheEntryEvents);
    }

    @Override
    public void onExpired(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents) throws CacheEntryListenerException {
        logEvent(cacheEntryEvents);
    }

    @Override
    public void onRemoved(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents) throws CacheEntryListenerException {
        logEvent(cacheEntryEvents);
    }

    @Override
    public void onUpdated(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents) throws CacheEntryListenerException {
        logEvent(cacheEntryEvents);
    }

    /**
     * 记录缓存操作事件及其内容
     *
     * @param cacheEntryEvents
     */
    private void logEvent(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents) {
        // The cache may deliver several events in one batch, and each gets its own line. An empty
        // batch logs nothing.
        for (CacheEntryEvent<? extends K, ? extends V> event : cacheEntryEvents) {
            // The old value is available because JCacheManagerDefaultCustomizer registers this
            // listener with old values required. Events without a prior value log whatever the
            // provider reports as the old value.
            log.info("Cache[{}::{}], Event[{}], Value[{} , {}]",
                    event.getSource().getName(), event.getKey(), event.getEventType(), event.getOldValue(), event.getValue());
        }
    }
}
