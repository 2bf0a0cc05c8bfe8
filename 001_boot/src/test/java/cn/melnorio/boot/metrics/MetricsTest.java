/*
 * Runs a context with interface metrics on, the host and profile fixed, and the traffics actuator
 * endpoint exposed. App adds a publisher that queues every message into PUBLISHED and one traffics
 * point with fixed values, and Payments.pay always throws under @Monitor. The tests read the
 * queued message, look up JVM meters in the registry, and query the endpoint through MockMvc.
 */
package cn.melnorio.boot.metrics;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.melnorio.boot.autoconfigure.annotation.EnableWJeeBoot;
import cn.melnorio.boot.autoconfigure.annotation.Monitor;
import cn.melnorio.boot.autoconfigure.metrics.InterfaceMetricPublish;
import cn.melnorio.boot.autoconfigure.metrics.InterfaceMetricsMessage;
import cn.melnorio.boot.autoconfigure.metrics.MetricTrafficsPoint;
import cn.melnorio.boot.cache.LocalHazelcastMember;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Service;
import org.springframework.test.web.servlet.MockMvc;

/** {@code @Monitor} failures reach the publishers, JVM meters, the traffics endpoint. */
@SpringBootTest(classes = MetricsTest.App.class, properties = {
        "wjee.metrics.interfaces.enabled=true", "wjee.metrics.interfaces.host=test-host",
        "spring.profiles.active=dev", "management.endpoints.web.exposure.include=traffics"})
@AutoConfigureMockMvc(addFilters = false)
class MetricsTest {

    // Static so that the publisher bean and the test methods share it; it is unbounded, so adds
    // never block.
    static final BlockingQueue<InterfaceMetricsMessage> PUBLISHED = new LinkedBlockingQueue<>();

    @SpringBootApplication
    @EnableWJeeBoot
    @Import({LocalHazelcastMember.class, Payments.class})
    static class App {
        @Bean
        InterfaceMetricPublish collector() {
            // A method reference serves as the publisher: each published message is appended to
            // PUBLISHED.
            return PUBLISHED::add;
        }

        @Bean
        MetricTrafficsPoint queuePoint() {
            // Fixed values let the endpoint's answers be compared exactly; shouldWarn is false.
            return new MetricTrafficsPoint() {
                public String getId() { return "order-queue"; }
                public String desc() { return "order queue"; }
                public String current() { return "3"; }
                public String limit() { return "10"; }
                public boolean shouldWarn() { return false; }
                public String warnMsg() { return "queue full"; }
            };
        }
    }

    @Service
    static class Payments {
        @Monitor(desc = "pay order")
        public void pay() {
            throw new IllegalStateException("gateway down");
        }
    }

    @Autowired
    Payments payments;
    @Autowired
    MeterRegistry registry;
    @Autowired
    MockMvc mvc;

    @Test
    void monitorFailureReachesPublisher() throws InterruptedException {
        // The exception reaches the caller with its message intact; monitoring does not swallow
        // it.
        assertThatThrownBy(payments::pay).hasMessage("gateway down");
        // poll waits up to 10 s and returns null on timeout, which the next assertion turns into a
        // failure; the wait also covers a publish made from another thread.
        InterfaceMetricsMessage message = PUBLISHED.poll(10, TimeUnit.SECONDS);
        assertThat(message).isNotNull();
        assertThat(message.getDesc()).isEqualTo("pay order");
        // env comes from spring.profiles.active, and host from wjee.metrics.interfaces.host.
        assertThat(message.getEnv()).isEqualTo("dev");
        assertThat(message.getHost()).isEqualTo("test-host");
        assertThat(message.getMethodName()).isEqualTo("pay");
        // The trace carries the exception text, so 'gateway down' appears in it.
        assertThat(message.getTrace()).contains("gateway down");
    }

    @Test
    void jvmMetricsAreRegistered() {
        // jvm.memory.used is registered once per memory area, so gauges() collects all matches;
        // the other two names are single gauges.
        assertThat(registry.find("jvm.memory.used").gauges()).isNotEmpty();
        assertThat(registry.find("jvm.threads.live").gauge()).isNotNull();
        assertThat(registry.find("jvm.classes.loaded").gauge()).isNotNull();
    }

    @Test
    void trafficsEndpointAnswersFromPoints() throws Exception {
        // The list answers at /actuator/traffics, and a single point answers under its getId
        // value, here order-queue.
        mvc.perform(get("/actuator/traffics")).andExpect(jsonPath("$[0].id").value("order-queue"))
                .andExpect(jsonPath("$[0].desc").value("order queue"));
        mvc.perform(get("/actuator/traffics/order-queue")).andExpect(jsonPath("$.current").value("3"))
                .andExpect(jsonPath("$.limit").value("10")).andExpect(jsonPath("$.warnMsg").value("queue full"));
    }
}
