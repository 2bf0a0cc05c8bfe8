package cn.melnorio.boot;

import cn.melnorio.app.TestApp;
import cn.melnorio.boot.apidoc.SpringDocConfiguration;
import cn.melnorio.boot.async.MyThreadPoolTaskExecutor;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.boot.exception.CommExceptionHandler;
import cn.melnorio.boot.locks.DistributedLockAspect;
import cn.melnorio.boot.locks.impl.RedisDistributedLockImpl;
import cn.melnorio.boot.logging.aspect.TraceLogAspect;
import cn.melnorio.boot.message.KafkaConfiguration;
import cn.melnorio.boot.metrics.endpoint.TrafficsEndpoint;
import cn.melnorio.boot.metrics.monitor.MonitorAspect;
import cn.melnorio.boot.mybatis.datasource.MyBatisDsPlugin;
import cn.melnorio.boot.security.crypto.aspect.SecurityApiAdvice;
import cn.melnorio.boot.security.overrides.JWTTokenProvider;
import cn.melnorio.boot.template.freemarker.tags.ImgTag;
import cn.melnorio.boot.template.thymeleaf.dialect.DefaultThymeleafDialect;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test application started as a user starts it: main -> WJeeBoot.boot with the DEFAULTS.
 */
@ExtendWith(OutputCaptureExtension.class)
class WJeeBootTest {

    @BeforeAll
    static void boot() {
        TestApp.main(new String[]{"--server.port=0", "--wjee.cors.enabled=true"});
    }

    @AfterAll
    static void close() {
        ((ConfigurableApplicationContext) SpringUtils.context()).close();
    }

    @Test
    void startsWithEveryConfigurationAndPrintsItsUrls(CapturedOutput output) {
        String url = "http://localhost:" + SpringUtils.getProperty("local.server.port");
        assertTrue(output.getOut().contains("Application 'wjee-test' is running!"));
        assertTrue(output.getOut().contains("Health      : " + url + "/actuator/health"));
        RestTemplate http = new RestTemplate();
        assertTrue(http.getForObject(url + "/actuator/health", String.class).contains("\"status\":\"UP\""));
        assertTrue(http.getForObject(url + "/actuator/prometheus", String.class).contains("application=\"wjee-test\""));
        for (Class<?> bean : new Class<?>[]{MyThreadPoolTaskExecutor.class, TraceLogAspect.class, TrafficsEndpoint.class,
                MonitorAspect.class, DistributedLockAspect.class, SpringDocConfiguration.class, CommExceptionHandler.class,
                SecurityApiAdvice.class, JWTTokenProvider.class, MyBatisDsPlugin.class, ImgTag.class,
                DefaultThymeleafDialect.class}) {
            assertNotNull(SpringUtils.getBean(bean));
        }
        assertNotNull(SpringUtils.getBean(KafkaConfiguration.KAFKA_BATCH_CONTAINER_FACTORY));
        assertTrue(SpringUtils.getProperty("spring.application.version").startsWith(SpringUtils.getProperty("wjee.version")));
    }

    @Test
    void corsFromWJeeProperties() throws Exception {
        HttpResponse<String> preflight = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + SpringUtils.getProperty("local.server.port") + "/any"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://other.test").header("Access-Control-Request-Method", "PUT")
                .header("Access-Control-Request-Headers", "deviceNo").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("1800", preflight.headers().firstValue("Access-Control-Max-Age").orElse(null));
    }

    @Test
    void beanConditionsSeeAutoConfiguredBeans() {
        assertNotNull(SpringUtils.getBean(RedisDistributedLockImpl.class));
    }
}
