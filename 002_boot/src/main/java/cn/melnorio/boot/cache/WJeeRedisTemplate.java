/*
 * Implements the cache abstraction on Spring Data Redis through a StringRedisTemplate, so keys and
 * values are stored as strings. Each operation forwards to the template's value operations, or to
 * its key operations for expiry and delete. Relative expirations are in seconds. The batch read
 * pairs the answers back to their keys and returns an empty or partial map instead of throwing.
 */
package cn.melnorio.boot.cache;

import cn.melnorio.boot.context.SpringUtils;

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

public class WJeeRedisTemplate implements WJeeCacheTemplate<StringRedisTemplate> {
    private static final Logger log = LoggerFactory.getLogger(WJeeRedisTemplate.class);
    /**
     * Looked up once, when the object is built, and reused for every call.
     */
    private final StringRedisTemplate stringRedisTemplate;

    public WJeeRedisTemplate() {
        // Reads from the static context held by SpringUtils, so construction must wait until
        // Spring has injected it; before that the assert there throws IllegalArgumentException.
        this.stringRedisTemplate = SpringUtils.getBean(StringRedisTemplate.class);
    }

    @Override
    public String get(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    @Override
    public void set(String key, String value, Long expiration) {
        // The Long is unboxed into the template's long timeout, so a null expiration throws
        // NullPointerException.
        stringRedisTemplate.opsForValue().set(key, value, expiration, TimeUnit.SECONDS);
    }

    @Override
    public void set(String key, String value, Date expirationAt) {
        // Two separate commands: the value is written without expiry first and only then given the
        // absolute deadline.
        stringRedisTemplate.opsForValue().set(key, value);
        stringRedisTemplate.expireAt(key, expirationAt);
    }

    @Override
    public void setIfAbsent(String key, String value, long expiration) {
        // The template's Boolean result is ignored, so an existing key keeps both its value and
        // its expiry.
        stringRedisTemplate.opsForValue().setIfAbsent(key, value, expiration, TimeUnit.SECONDS);
    }

    @Override
    public void setIfAbsent(String key, String value, Date expirationAt) {
        // The expiry is set only on a key this call created; an existing key keeps its own.
        if (Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(key, value))) {
            stringRedisTemplate.expireAt(key, expirationAt);
        }
    }

    @Override
    public void setNoExpire(String key, String value) {
        // A plain Redis SET also drops any expiry the key already had.
        stringRedisTemplate.opsForValue().set(key, value);
    }

    @Override
    public void delete(String key) {
        stringRedisTemplate.delete(key);
    }

    /**
     * Redis批量查询，返回 key -> value 映射
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> multiGet(List<String> keyList) {
        Map<String, String> resultMap = new HashMap<>();
        try {
            if (CollectionUtils.isEmpty(keyList)) {
                return resultMap;
            }
            // step1: 过滤掉不合法key
            List<String> filteredKeyList = keyList.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(filteredKeyList)) {
                return resultMap;
            }
            // step2: 执行查询命令
            List<String> values = stringRedisTemplate.opsForValue().multiGet(filteredKeyList);
            if (CollectionUtils.isEmpty(values)) {
                return resultMap;
            }
            // step3: assembly result
            for (int i = 0; i < filteredKeyList.size(); i++) {
                resultMap.put(filteredKeyList.get(i), values.get(i));
            }
            return resultMap;
        } catch (Exception e) {
            log.error("批量get缓存异常! cacheKey:{" + StringUtils.join(keyList, ",") + "}", e);
            return resultMap;
        }
    }

    @Override
    public StringRedisTemplate getNativeCacheTemplate() {
        return this.stringRedisTemplate;
    }
}
