/*
 * Declares a string-keyed cache abstraction: reads and batch reads, writes with a relative or
 * absolute expiry, writes only when the key is absent, writes without expiry, deletes, and access
 * to the backing client of type T.
 */
package cn.melnorio.boot.cache;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface WJeeCacheTemplate<T> {

    String get(String key);

    /**
     * set cache
     */
    void set(String key, String value, Long expiration);

    /**
     * set cache at
     */
    void set(String key, String value, Date expirationAt);

    /**
     * set not exist cache
     */
    void setIfAbsent(String key, String value, long expiration);

    void setIfAbsent(String key, String value, Date expirationAt);

    void setNoExpire(String key, String value);

    void delete(String key);

    Map<String, String> multiGet(List<String> keyList);

    T getNativeCacheTemplate();
}
