/*
 * String key-value operations shared by the Hazelcast and Redis templates. The type parameter is
 * the store's own client, returned by getNativeCacheTemplate for anything the common methods lack.
 */
package cn.melnorio.boot.autoconfigure.cache;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @Description: 定义Hazelcast和Redis操作通用方法
 */
public interface WJeeCacheTemplate<T> {

    String get(String key);

    void set(String key, String value, Long expireSecond);

    void set(String key, String value, Date expireDate);

    void setIfAbsent(String key, String value, long expireSeconds);

    void setIfAbsent(String key, String value, Date expireDate);

    void setNoExpire(String key, String value);

    void delete(String key);

    Map<String, String> multiGet(List<String> keyList);

    T getNativeCacheTemplate();
}
