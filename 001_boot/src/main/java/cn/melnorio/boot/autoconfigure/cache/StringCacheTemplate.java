/*
 * Defines a cache contract for String keys and values: get, set with a timeout, and delete, plus
 * typed access to the Spring CacheManager behind it.
 */
package cn.melnorio.boot.autoconfigure.cache;

import org.springframework.cache.CacheManager;

/**
 * 缓存String类型模板，屏蔽缓存实现细节
 */
public interface StringCacheTemplate {

    String get(String key);

    void set(String key, String value, Long timeout);

    void delete(String key);

    <T extends CacheManager> T getCacheManager();
}
