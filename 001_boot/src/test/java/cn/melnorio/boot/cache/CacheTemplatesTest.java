/*
 * Boots an application with the library enabled, a local Hazelcast member and Redis at 127.0.0.1.
 * It then drives both WJeeCacheTemplate beans through the same loop, so the two backends must
 * agree on set, multiGet, delete, expiry and setIfAbsent. Finally it checks the JCache-backed
 * CacheManager through a @Cacheable service.
 */
package cn.melnorio.boot.cache;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.annotation.EnableWJeeBoot;
import cn.melnorio.boot.autoconfigure.cache.WJeeCacheTemplate;

import com.hazelcast.core.HazelcastInstance;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/** The cache templates on Redis and an embedded Hazelcast member, and the JCache caches. */
@SpringBootTest(classes = CacheTemplatesTest.App.class, properties = {
        "spring.redis.host=127.0.0.1", "spring.cache.type=jcache",
        "spring.cache.jcache.provider=org.ehcache.jsr107.EhcacheCachingProvider"})
class CacheTemplatesTest {

    @SpringBootApplication
    @EnableWJeeBoot
    @Import({LocalHazelcastMember.class, Codes.class})
    static class App {
    }

    @Service
    static class Codes {
        /**
         * Counts real invocations: the first "mobile" call gives "mobile-1", and an uncached
         * second call would give "mobile-2".
         */
        int calls;

        @Cacheable("random")
        public String code(String mobile) {
            return mobile + "-" + (++calls);
        }
    }

    @Autowired
    WJeeCacheTemplate<StringRedisTemplate> redis;
    @Autowired
    WJeeCacheTemplate<HazelcastInstance> hazelcast;
    @Autowired
    CacheManager cacheManager;
    @Autowired
    Codes codes;

    @Test
    void templatesSetGetExpireAndDelete() throws InterruptedException {
        for (WJeeCacheTemplate<?> cache : Arrays.asList(redis, hazelcast)) {
            cache.set("cache-test:a", "1", 60L);
            // The 3-second expiry is checked after the loop ends, once for each backend.
            cache.set("cache-test:short", "2", 3L);
            assertThat(cache.multiGet(Arrays.asList("cache-test:a", "cache-test:short"))).containsEntry("cache-test:a", "1").containsEntry("cache-test:short", "2");
            cache.delete("cache-test:a");
            assertThat(cache.get("cache-test:a")).isNull();
        }
        // 4.1 s is just past the 3 s expiry; this single wait covers both backends instead of one
        // wait per loop pass.
        Thread.sleep(4100);
        assertThat(redis.get("cache-test:short")).isNull();
        assertThat(hazelcast.get("cache-test:short")).isNull();
    }

    @Test
    void setNoExpireReplacesAValueAndSetIfAbsentLeavesAnExistingKeysExpiry() {
        for (WJeeCacheTemplate<?> cache : Arrays.asList(redis, hazelcast)) {
            cache.set("cache-test:n", "1", 60L);
            cache.setNoExpire("cache-test:n", "2");
            // The key already exists, so setIfAbsent must neither replace "2" nor attach this 60 s
            // expiry.
            cache.setIfAbsent("cache-test:n", "3", new Date(System.currentTimeMillis() + 60000));
            assertThat(cache.get("cache-test:n")).isEqualTo("2");
        }
        // -1 means Redis holds the key with no expiry: setNoExpire dropped the earlier 60 s and
        // setIfAbsent added none.
        assertThat(redis.getNativeCacheTemplate().getExpire("cache-test:n")).isEqualTo(-1L);
        redis.delete("cache-test:n");
    }

    @Test
    void jcacheDefaultCachesServeCacheable() {
        // random is the cache Codes.code uses, so equal results below come from that cache.
        assertThat(cacheManager.getCacheNames()).contains("wjee", "random");
        assertThat(codes.code("mobile")).isEqualTo(codes.code("mobile"));
    }
}
