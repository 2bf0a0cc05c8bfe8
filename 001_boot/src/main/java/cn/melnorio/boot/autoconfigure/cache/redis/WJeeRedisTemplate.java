/*
 * Implements the common cache operations on a StringRedisTemplate, mostly forwarding to its value
 * operations. Date-based writes send a write and then an EXPIREAT as two separate commands, so
 * they are not atomic.
 */
package cn.melnorio.boot.autoconfigure.cache.redis;

import cn.melnorio.boot.autoconfigure.cache.WJeeCacheTemplate;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * @Description: Redis 操作
 **/
@Component
public class WJeeRedisTemplate implements WJeeCacheTemplate<StringRedisTemplate> {
    private static final Logger log = LoggerFactory.getLogger(WJeeRedisTemplate.class);

    private final StringRedisTemplate stringRedisTemplate;

    public WJeeRedisTemplate(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    @Override
    public String get(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    @Override
    public void set(String key, String value, Long expireSecond) {
        stringRedisTemplate.opsForValue().set(key, value, expireSecond, TimeUnit.SECONDS);
    }

    @Override
    public void set(String key, String value, Date expireDate) {
        // SET clears any earlier expiry before EXPIREAT sets the new one; a date already in the
        // past makes Redis remove the key at once.
        stringRedisTemplate.opsForValue().set(key, value);
        stringRedisTemplate.expireAt(key, expireDate);
    }

    @Override
    public void setIfAbsent(String key, String value, long expireSeconds) {
        // The SET NX result is dropped, so callers cannot tell whether their value was stored.
        stringRedisTemplate.opsForValue().setIfAbsent(key, value, expireSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void setIfAbsent(String key, String value, Date expireDate) {
        // The expiry is set only on a key this call created; an existing key keeps its own.
        if (Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(key, value))) {
            stringRedisTemplate.expireAt(key, expireDate);
        }
    }

    @Override
    public void setNoExpire(String key, String value) {
        stringRedisTemplate.opsForValue().set(key, value);
    }

    @Override
    public void delete(String key) {
        stringRedisTemplate.delete(key);
    }

    @Override
    public Map<String, String> multiGet(List<String> keyList) {
        Map<String, String> resultMap = new HashMap<>();
        try {
            // Null or empty input returns an empty map without contacting Redis.
            if (CollectionUtils.isEmpty(keyList)) {
                return resultMap;
            }
            // Blank keys are dropped first: ["a", " ", "b"] sends only a and b.
            List<String> keys = keyList
                    .stream()
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(keys)) {
                return resultMap;
            }
            List<String> values = stringRedisTemplate.opsForValue().multiGet(keys);
            // A null or empty reply also gives an empty map.
            if (CollectionUtils.isEmpty(values)){
                return resultMap;
            }
            // MGET answers in key order, with null for missing keys, so the index pairs each key
            // with its value. A missing key maps to null, and a repeated key keeps a single entry.
            for (int i = 0; i < keys.size(); i++) {
                resultMap.put(keys.get(i), values.get(i));
            }
            return resultMap;
        } catch (Exception e) {
            // Logs the original list, blank keys included, and returns whatever was added before
            // the failure.
            log.error("批量get缓存异常! cacheKey:{" + StringUtils.join(keyList, ",") + "}", e);
            return resultMap;
        }
    }

    @Override
    public StringRedisTemplate getNativeCacheTemplate() {
        return stringRedisTemplate;
    }
}
