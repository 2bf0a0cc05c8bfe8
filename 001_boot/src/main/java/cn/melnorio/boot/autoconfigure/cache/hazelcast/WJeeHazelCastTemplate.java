/*
 * Implements WJeeCacheTemplate over one Hazelcast IMap of string keys to string values, shared by
 * every node that joins the same cluster. Each operation looks the map up by name through the held
 * instance. Expiry given as a Date is first turned into whole seconds to live.
 */
package cn.melnorio.boot.autoconfigure.cache.hazelcast;

import cn.melnorio.boot.autoconfigure.cache.WJeeCacheTemplate;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: HazelCast 操作，数据存放在名为 wjee-cache 的 IMap 中
 **/
public class WJeeHazelCastTemplate implements WJeeCacheTemplate<HazelcastInstance> {

    public static final String CACHE_MAP_NAME = "wjee-cache";

    private final HazelcastInstance hazelcastInstance;

    public WJeeHazelCastTemplate(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * getMap returns a proxy to the same named map on every call, creating the map on first use,
     * so nothing needs to be cached in a field.
     */
    private IMap<String, String> cache() {
        return hazelcastInstance.getMap(CACHE_MAP_NAME);
    }

    private static long secondsUntil(Date expireDate) {
        // Rounds the time left up to whole seconds and never returns less than 1. With 1500 ms
        // left, (1500 + 999) / 1000 = 2. A date already past gives a negative value that clamps to
        // 1, so the entry expires almost at once.
        return Math.max(1L, (expireDate.getTime() - System.currentTimeMillis() + 999L) / 1000L);
    }

    @Override
    public String get(String key) {
        return cache().get(key);
    }

    @Override
    public void set(String key, String value, Long expireSecond) {
        // expireSecond is unboxed here, so a null value throws NullPointerException before
        // anything is written.
        cache().set(key, value, expireSecond, TimeUnit.SECONDS);
    }

    @Override
    public void set(String key, String value, Date expireDate) {
        cache().set(key, value, secondsUntil(expireDate), TimeUnit.SECONDS);
    }

    @Override
    public void setIfAbsent(String key, String value, long expireSeconds) {
        // An existing entry keeps both its value and its TTL. The previous value returned by
        // putIfAbsent is discarded, so callers cannot tell whether this write took effect.
        cache().putIfAbsent(key, value, expireSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void setIfAbsent(String key, String value, Date expireDate) {
        cache().putIfAbsent(key, value, secondsUntil(expireDate), TimeUnit.SECONDS);
    }

    @Override
    public void setNoExpire(String key, String value) {
        cache().set(key, value);
    }

    @Override
    public void delete(String key) {
        cache().delete(key);
    }

    @Override
    public Map<String, String> multiGet(List<String> keyList) {
        Map<String, String> resultMap = new HashMap<>();
        if (keyList == null) {
            return resultMap;
        }
        for (String key : keyList) {
            if (StringUtils.isNotBlank(key)) {
                // Blank keys are skipped and left out of the result. A key with no entry maps to
                // null. Each key is a separate lookup, and duplicate keys collapse into one map
                // entry.
                resultMap.put(key, cache().get(key));
            }
        }
        return resultMap;
    }

    @Override
    public HazelcastInstance getNativeCacheTemplate() {
        return hazelcastInstance;
    }
}
