/*
 * Boots TestApp with extra test beans and properties, then checks four library features from a
 * user application's side. The first is the async pool's sizing, thread names and MDC hand-off.
 * The second is WJeeRedisTemplate's set, expiry and delete calls. The third is @Monitor reporting
 * a failing call to the MonitorPublisher beans, and the fourth is the traffics and encodings
 * actuator endpoints over MockMvc. Pool sizes, the encryptor password and endpoint exposure come
 * from the test properties. PUBLISHED is a static list that the publisher bean appends to and the
 * monitor test clears first.
 */
package cn.melnorio.boot;

import cn.melnorio.app.TestApp;
import cn.melnorio.boot.annotation.Monitor;
import cn.melnorio.boot.async.MyThreadPoolTaskExecutor;
import cn.melnorio.boot.cache.WJeeRedisTemplate;
import cn.melnorio.boot.metrics.endpoint.TrafficsPoint;
import cn.melnorio.boot.metrics.monitor.MonitorMessage;
import cn.melnorio.boot.metrics.monitor.MonitorPublisher;
import cn.melnorio.boot.test.WJeeSpringBootTestContextBootstrapper;
import cn.melnorio.boot.web.AbstractService;

import com.jayway.jsonpath.JsonPath;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jasypt.encryption.StringEncryptor;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * A user application's async work, Redis cache helper, @Monitor publishers and the traffics and
 * encodings actuator endpoints.
 */
@SpringBootTest(classes = {TestApp.class, AsyncCacheMetricsTest.Beans.class})
@BootstrapWith(WJeeSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = {"logging.file.path=target/logs", "wjee.async.core-pool-size=3",
        "wjee.async.max-pool-size=5", "wjee.async.queue-capacity=7", "jasypt.encryptor.password=async-secret",
        "management.endpoints.web.exposure.include=traffics,encodings"})
@AutoConfigureMockMvc
class AsyncCacheMetricsTest {

    // Copy-on-write, so it can be appended to from any thread while the test reads it.
    static final List<MonitorMessage> PUBLISHED = new CopyOnWriteArrayList<>();

    @Autowired
    Worker worker;
    @Autowired
    MyThreadPoolTaskExecutor wjeeTaskExecutor;
    @Autowired
    MockMvc mvc;
    @Autowired
    StringEncryptor stringEncryptor;

    @Test
    void asyncWorkRunsOnTheWJeePoolWithTheCallersMdc() throws Exception {
        assertEquals(3, wjeeTaskExecutor.getCorePoolSize());
        assertEquals(5, wjeeTaskExecutor.getMaxPoolSize());
        // queue-capacity=7 shows as a remaining capacity of 7 only while the queue is empty, which
        // is why this is checked before any task is submitted.
        assertEquals(7, wjeeTaskExecutor.getThreadPoolExecutor().getQueue().remainingCapacity());
        // Set on the test thread; the pool must carry it over to the worker for the result to end
        // in "/async-trace".
        MDC.put("TraceId", "async-trace");
        try {
            // Expects a pool thread name plus the caller's trace, e.g. "wjee-pool-1/async-trace".
            assertTrue(worker.where().get(10, TimeUnit.SECONDS).matches("wjee-pool-\\d+/async-trace"));
            CompletableFuture<String> submitted = new CompletableFuture<>();
            // The same check for work handed to AbstractService.async rather than to an @Async
            // method.
            worker.submit(() -> submitted.complete(Thread.currentThread().getName() + "/" + MDC.get("TraceId")));
            assertTrue(submitted.get(10, TimeUnit.SECONDS).matches("wjee-pool-\\d+/async-trace"));
        } finally {
            // Cleared so the trace does not stay on the test thread for other tests.
            MDC.clear();
        }
    }

    @Test
    void redisTemplateSetsReadsExpiresAndDeletes() {
        WJeeRedisTemplate cache = new WJeeRedisTemplate();
        String a = "wjee-test:cache:a", b = "wjee-test:cache:b";
        cache.set(a, "1", 60L);
        // a already holds "1", so this write is skipped.
        cache.setIfAbsent(a, "2", 60);
        cache.setNoExpire(b, "x");
        // The blank third key is absent from the result, which holds only a and b.
        assertEquals(Map.of(a, "1", b, "x"), cache.multiGet(Arrays.asList(a, b, " ")));
        // a is still present, so neither its value nor its TTL changes. The TTL stays near the 60
        // seconds set earlier, e.g. 59, and above the 20 this Date would give.
        cache.setIfAbsent(a, "3", new Date(System.currentTimeMillis() + 20000));
        assertEquals("1", cache.get(a));
        long ttl = cache.getNativeCacheTemplate().getExpire(a);
        assertTrue(ttl > 20 && ttl <= 60, "ttl " + ttl);
        // A plain set with a Date 30 seconds ahead leaves a TTL in the range (0, 30].
        cache.set(b, "y", new Date(System.currentTimeMillis() + 30000));
        ttl = cache.getNativeCacheTemplate().getExpire(b);
        assertTrue(ttl > 0 && ttl <= 30, "ttl " + ttl);
        cache.setNoExpire(b, "z");
        assertEquals("z", cache.get(b));
        // Redis reports -1 for a key without expiry, so setNoExpire dropped the 30-second TTL set
        // before.
        assertEquals(-1L, cache.getNativeCacheTemplate().getExpire(b));
        cache.delete(a);
        cache.delete(b);
        assertNull(cache.get(a));
        assertNull(cache.get(b));
    }

    @Test
    void monitoredFailureReachesThePublishers() {
        // Cleared first because PUBLISHED is static and shared by every test in the class.
        PUBLISHED.clear();
        worker.pay(false);
        // The successful call publishes nothing. The failing one must publish one message, and the
        // exception still reaches the caller.
        assertThrows(IllegalStateException.class, () -> worker.pay(true));
        assertEquals(1, PUBLISHED.size());
        MonitorMessage message = PUBLISHED.get(0);
        assertEquals("pay", message.getDesc());
        assertEquals(1000L, message.getInterval());
        assertEquals(3L, message.getLimit());
        assertEquals("wjee-test", message.getApplicationName());
        // The method is identified by class, name and parameter types, e.g.
        // "...Worker@pay@(boolean)".
        assertEquals(Worker.class.getName() + "@pay@(boolean)", message.getClassName() + "@" + message.getMethodName() + "@" + message.getParamsSign());
        // The trace carries the thrown exception's message.
        assertTrue(message.getTrace().contains("card declined"));
    }

    @Test
    void trafficsAndEncodingsEndpoints() throws Exception {
        // The endpoint lists each TrafficsPoint bean under its class name.
        String id = QueuePoint.class.getName();
        mvc.perform(get("/actuator/traffics"))
                .andExpect(jsonPath("$[0].id").value(id)).andExpect(jsonPath("$[0].desc").value("orders queue"))
                .andExpect(jsonPath("$[0].interval").value(300000));
        // The limit is checked as the string "10", as limit() returns it.
        mvc.perform(get("/actuator/traffics/" + id)).andExpect(jsonPath("$.id").value(id)).andExpect(jsonPath("$.limit").value("10"));
        // An unknown id gives 404.
        mvc.perform(get("/actuator/traffics/nothing")).andExpect(status().isNotFound());

        String body = mvc.perform(get("/actuator/encodings/hello")).andExpect(jsonPath("$.status").value(200))
                .andReturn().getResponse().getContentAsString();
        // The data field holds the encrypted path segment; decrypting it with the context's
        // StringEncryptor must give back "hello".
        String encrypted = JsonPath.read(body, "$.data");
        assertEquals("hello", stringEncryptor.decrypt(encrypted));
    }

    // Registered as a bean in Beans, so @Async and @Monitor apply when the test calls it through
    // the injected bean.
    public static class Worker extends AbstractService {
        @Async
        public CompletableFuture<String> where() {
            return CompletableFuture.completedFuture(Thread.currentThread().getName() + "/" + MDC.get("TraceId"));
        }

        public void submit(Runnable runnable) {
            async(runnable);
        }

        /**
         * interval 1000 and limit 3 arrive unchanged in the published MonitorMessage.
         */
        @Monitor(desc = "pay", interval = 1000, limit = 3)
        public void pay(boolean fail) {
            if (fail) {
                throw new IllegalStateException("card declined");
            }
        }
    }

    // Fixed values, so the endpoint output can be checked exactly.
    public static class QueuePoint implements TrafficsPoint {
        public String desc() {
            return "orders queue";
        }

        public String current() {
            return "3";
        }

        public String limit() {
            return "10";
        }

        public boolean shouldWarn() {
            return false;
        }

        public String warnMsg() {
            return "";
        }
    }

    @Configuration
    static class Beans {
        @Bean
        Worker worker() {
            return new Worker();
        }

        @Bean
        QueuePoint queuePoint() {
            return new QueuePoint();
        }

        @Bean
        MonitorPublisher testPublisher() {
            // Each message handed to this publisher is appended to PUBLISHED.
            return PUBLISHED::add;
        }
    }
}
