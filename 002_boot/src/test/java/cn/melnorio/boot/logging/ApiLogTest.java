package cn.melnorio.boot.logging;

import cn.melnorio.app.TestApp;
import cn.melnorio.boot.annotation.Log;
import cn.melnorio.boot.annotation.TraceLog;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.boot.logging.aspect.ApiLogAspect;
import cn.melnorio.boot.logging.aspect.ApiLogEvent;
import cn.melnorio.boot.logging.model.ApiLogBody;
import cn.melnorio.boot.test.WJeeSpringBootTestContextBootstrapper;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.read.ListAppender;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.event.EventListener;
import org.springframework.http.MediaType;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * API access log, @Log and @TraceLog as an application gets them from @EnableWJee; the logback
 * marker filters as a logback XML uses them.
 */
@SpringBootTest(classes = {TestApp.class, ApiLogTest.Api.class, ApiLogTest.Hooks.class})
@BootstrapWith(WJeeSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = {"wjee.logging.io-log.black-uri-list=/api/skip", "wjee.logging.io-log.enable-headers=true",
        "logging.level.cn.melnorio.boot.logging.aspect.ApiLogFilter=DEBUG"})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ApiLogTest {

    @Autowired
    MockMvc mvc;

    @BeforeEach
    void clear() {
        Hooks.LOGS.clear();
    }

    @Test
    void jsonRequestIsLoggedWithTraceIdsAndBusiness(CapturedOutput output) throws Exception {
        mvc.perform(post("/api/users").header("TraceId", "t-1").header("Authorization", "Bearer x")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"tom\",\"password\":\"s3cret\"}"))
                .andExpect(jsonPath("$.traceId").value("t-1")).andExpect(jsonPath("$.bizTraceId").value("tom"));

        assertEquals(1, Hooks.LOGS.size());
        ApiLogBody log = Hooks.LOGS.get(0);
        assertEquals("t-1", log.getTraceId());
        assertEquals(SpringUtils.getProperty("wjee.version"), log.getVersion());
        assertEquals("POST", log.getRequest().getMethod());
        assertEquals("/api/users", log.getRequest().getUrl());
        assertEquals("{\"name\":\"tom\",\"password\":\"******\"}", log.getRequest().getBody());
        assertTrue(log.getRequest().getHeaders().contains("t-1"));
        assertFalse(log.getRequest().getHeaders().contains("Bearer"));
        assertEquals(200, log.getResponse().getStatus());
        assertEquals(200, log.getResponse().getBizCode());
        assertTrue(log.getResponse().getBody().contains("\"bizTraceId\":\"tom\""));
        assertEquals("user", log.getBusiness().getModule());
        assertEquals("save", log.getBusiness().getOperation());
        assertEquals("tester", log.getBusiness().getUsername());
        assertTrue(output.getOut().contains("[t-1,tom] "));
        assertTrue(output.getOut().contains("\"traceId\":\"t-1\""));
        assertNull(MDC.get("TraceId"));
    }

    @Test
    void formAndQueryCredentialsAreMaskedAndBlackListedUrisSkipped() throws Exception {
        mvc.perform(post("/api/login").contentType(MediaType.APPLICATION_FORM_URLENCODED).param("username", "tom").param("password", "s3cret"));
        mvc.perform(get("/api/skip"));
        mvc.perform(get("/api/login?username=tom&password=s3cret"));

        assertEquals(2, Hooks.LOGS.size());
        ApiLogBody log = Hooks.LOGS.get(0);
        assertTrue(log.getRequest().getBody().contains("tom"));
        assertFalse(log.getRequest().getBody().contains("s3cret"));
        assertEquals(32, log.getTraceId().length());
        assertNull(log.getBusiness());
        assertEquals("{\"query\":\"username=tom&password=******\"}", Hooks.LOGS.get(1).getRequest().getBody());
    }

    @Test
    void markerFiltersPickApiLogEvents() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        StringBuilder xml = new StringBuilder("<configuration>");
        for (String filter : new String[]{"LogMarkerFilter", "LogbackMarkerFilter"}) {
            xml.append("<appender name='").append(filter).append("' class='ch.qos.logback.core.read.ListAppender'>")
                    .append("<filter class='cn.melnorio.boot.logging.kafka.").append(filter)
                    .append("'><level>WARN</level><marker>API_LOGS</marker></filter></appender>");
        }
        xml.append("<logger name='shipped'><appender-ref ref='LogMarkerFilter'/><appender-ref ref='LogbackMarkerFilter'/>")
                .append("</logger></configuration>");
        configurator.doConfigure(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));

        Logger shipped = LoggerFactory.getLogger("shipped");
        shipped.warn(MarkerFactory.getMarker("API_LOGS"), "api");
        shipped.info(MarkerFactory.getMarker("API_LOGS"), "below level");
        shipped.warn("no marker");
        for (String filter : new String[]{"LogMarkerFilter", "LogbackMarkerFilter"}) {
            List<?> events = ((ListAppender<?>) context.getLogger("shipped").getAppender(filter)).list;
            assertEquals(1, events.size());
            assertTrue(events.get(0).toString().contains("api"));
        }
    }

    @RestController
    static class Api {
        private static final Logger log = LoggerFactory.getLogger(Api.class);

        @Log(module = "user", operate = "save", description = "save a user")
        @TraceLog("#user['name']")
        @PostMapping("/api/users")
        public Map<String, Object> save(@RequestBody Map<String, Object> user) {
            log.info("saving");
            return Map.of("status", 200, "traceId", MDC.get("TraceId"), "bizTraceId", MDC.get("BizTraceId"));
        }

        @RequestMapping(path = "/api/login", method = {RequestMethod.GET, RequestMethod.POST})
        public String login(String username, String password) {
            return "ok";
        }

        @GetMapping("/api/skip")
        public String skip() {
            return "skip";
        }
    }

    static class Hooks implements ApiLogAspect.LogCustomizer {
        static final List<ApiLogBody> LOGS = new CopyOnWriteArrayList<>();

        @Override
        public void customize(Method method, ApiLogBody.Business business) {
            business.setUsername("tester");
        }

        @EventListener
        public void on(ApiLogEvent event) {
            LOGS.add(event.getApiLogBody());
        }
    }
}
