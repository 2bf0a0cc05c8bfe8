/*
 * Starts a Spring Boot application with a set of default properties, then logs the URLs it can be
 * reached at. `boot` builds the `SpringApplication` and lets a caller adjust it before `run`. It
 * then reads the running context's `Environment` to work out the protocol, ports and paths for the
 * health, Swagger UI and app links. `DEFAULTS` is built once, when the class loads, by
 * `defaults()`.
 */
package cn.melnorio.boot;

import cn.melnorio.boot.WJeeBootVar.Springs;
import cn.melnorio.commons.lang.StringUtils;

import java.util.Properties;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.context.metrics.buffering.BufferingApplicationStartup;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

public class WJeeBoot {
    private final static Logger log = LoggerFactory.getLogger(WJeeBoot.class);
    /**
     * Shared `Properties` instance that the two-argument `boot` hands to `setDefaultProperties`;
     * Spring gives default properties the lowest precedence, so any other property source
     * overrides them.
     */
    public static final Properties DEFAULTS = defaults();

    public static void boot(Class<?> cls, String[] args) {
        // The defaults are applied only through this overload; a caller of the three-argument form
        // who still wants them must set them in its own consumer.
        boot(cls, args, app -> app.setDefaultProperties(DEFAULTS));
    }

    public static void boot(Class<?> cls, String[] args, Consumer<SpringApplication> appBeforeRunConsumer) {
        SpringApplication app = new SpringApplication(cls);
        if (appBeforeRunConsumer != null) {
            appBeforeRunConsumer.accept(app);
        }
        // Must be set before `run` so the startup steps are recorded; the buffer holds at most
        // 2048 steps.
        app.setApplicationStartup(new BufferingApplicationStartup(2048));
        ConfigurableApplicationContext appContext = app.run(args);
        Environment env = appContext.getEnvironment();
        // HTTPS is assumed only when a key store is configured; the value of the key store is not
        // used.
        String protocol = env.getProperty(Springs.SERVER_SSL_KEY_STORE) != null ? "https" : "http";
        String name = StringUtils.getValue(env.getProperty(Springs.SPRING_APPLICATION_NAME));
        // The port the server really listens on (server.port may be unset or 0).
        String port = StringUtils.getValue(env.getProperty(Springs.LOCAL_SERVER_PORT, env.getProperty(Springs.SERVER_PORT)));
        String context = StringUtils.getValue(env.getProperty(Springs.SERVER_SERVLET_CONTEXT_PATH));
        String profiles = StringUtils.join(env.getActiveProfiles(), ",");
        // An empty string rather than null, so the blank checks below treat unset and empty alike.
        String managePort = getEnvProperty(env, Springs.MANAGEMENT_SERVER_PORT);
        // local.management.port mirrors the server port unless management has its own server.
        managePort = StringUtils.isBlank(managePort) ? managePort : env.getProperty(Springs.LOCAL_MANAGEMENT_PORT, managePort);
        String manageBasePath = getEnvProperty(env, Springs.MANAGEMENT_SERVER_BASE_PATH);
        String endpointBaseUrl = StringUtils.getValue(env.getProperty(Springs.MANAGEMENT_ENDPOINTS_WEB_BASE_PATH), "/actuator");
        String swaggerUi = StringUtils.getValue(env.getProperty(Springs.SPRINGDOC_SWAGGER_UI_PATH), "/swagger-ui.html");

        boolean hasManagePort = StringUtils.isNotBlank(managePort);
        String finalManageBasePath = StringUtils.removeLastChar(manageBasePath, "/");
        // Without a separate management port, the health link falls back to the application port.
        String finalManagePort = hasManagePort ? managePort : port;
        String finalContext = StringUtils.removeLastChar(context, "/");
        String finalEndpointBaseUrl = StringUtils.removeLastChar(endpointBaseUrl, "/");
        // With a management port, the health path is the management base path (default
        // "/management") plus the endpoint base (the "/actuator" passed to `getValue`), for
        // example "/management/actuator"; otherwise the servlet context path takes the place of
        // the management base path.
        String finalManageContext = hasManagePort ? finalManageBasePath + finalEndpointBaseUrl : finalContext + finalEndpointBaseUrl;

        String template = "\n------------------------------------------------------------------------\n" +
                "\tApplication '{}' is running! Access URLs:\n" +
                "\tProfile(s)  : {}\n" +
                "\tHealth      : {}://localhost:{}{}/health\n" +
                "\tSwagger UI  : {}://localhost:{}{}{}\n" +
                "\tApp Local   : {}://localhost:{}{}\n" +
                "------------------------------------------------------------------------";
        // Arguments must stay in the order of the twelve placeholders in the template above.
        log.info(template, name, profiles,
                protocol, finalManagePort, finalManageContext,
                protocol, port, finalContext, swaggerUi,
                protocol, port, context
        );
    }

    /**
     * Reads a property through `StringUtils.getValue` with "" as the fallback.
     */
    private static String getEnvProperty(Environment env, String key) {
        return StringUtils.getValue(env.getProperty(key), "");
    }

    private static Properties defaults() {
        Properties defaults = new Properties();
        String implementationVersion = WJeeBoot.class.getPackage().getImplementationVersion();
        // `getImplementationVersion` returns null when the package has no manifest version, such
        // as when run from classes rather than a packaged jar; then the Spring Boot version with
        // "-dev" appended is used.
        defaults.setProperty("wjee.version", StringUtils.getValue(implementationVersion, SpringBootVersion.getVersion() + "-dev"));
        // The API log reads the version from spring.application.version.
        defaults.setProperty("spring.application.version", "${wjee.version}");
        defaults.setProperty(Springs.MANAGEMENT_SERVER_BASE_PATH, "/management");
        defaults.setProperty("spring.banner.location", "classpath:META-INF/banner.txt");
        defaults.setProperty("debug", "false");
        defaults.setProperty("logging.file.path", "/var/logs/");
        defaults.setProperty("logging.config", "classpath:META-INF/logging/logback-spring.xml");
        defaults.setProperty("logging.level.wjee.mybatis", "DEBUG");
        defaults.setProperty("server.tomcat.threads.max", "256");
        defaults.setProperty("server.tomcat.accept-count", "100");
        defaults.setProperty("server.tomcat.max-connections", "10000");
        // 20971520 bytes is 20 × 1024 × 1024, a 20 MiB limit on form posts.
        defaults.setProperty("server.tomcat.max-http-form-post-size", "20971520");
        defaults.setProperty("server.servlet.encoding.force", "true");
        defaults.setProperty("server.servlet.encoding.charset", "UTF-8");
        defaults.setProperty("spring.mvc.format.date-time", "yyyy-MM-dd HH:mm:ss");
        defaults.setProperty("spring.mvc.format.date", "yyyy-MM-dd");
        defaults.setProperty("spring.mvc.format.time", "HH:mm:ss");
        defaults.setProperty("spring.mvc.dispatch-trace-request", "true");
        defaults.setProperty("spring.web.locale", "zh_CN");
        defaults.setProperty("spring.jackson.time-zone", "GMT+8");
        defaults.setProperty("spring.jackson.date-format", "yyyy-MM-dd HH:mm:ss");
        defaults.setProperty("wjee.mysql.params", "useUnicode=true&characterEncoding=utf-8&useSSL=false&serverTimezone=GMT%2B8&zeroDateTimeBehavior=convertToNull&allowPublicKeyRetrieval=true");
        // The pool size is computed once, from the processor count at class load: 4 processors
        // give 4 × 2 + 1 = 9 connections.
        defaults.setProperty("spring.datasource.hikari.maximum-pool-size", (Runtime.getRuntime().availableProcessors() * 2 + 1) + "");
        // 1800000 ms is 30 minutes.
        defaults.setProperty("spring.datasource.hikari.max-lifetime", "1800000");
        defaults.setProperty("spring.datasource.hikari.connection-test-query", "select 1");
        defaults.setProperty("spring.datasource.hikari.validation-timeout", "3000");
        // Tags metrics with the application name, resolved when the property is read.
        defaults.setProperty("management.metrics.tags.application", "${spring.application.name}");
        defaults.setProperty("spring.freemarker.request-context-attribute", "request");
        return defaults;
    }

    /**
     * Holds only static members, so instances are not allowed.
     */
    private WJeeBoot() {

    }
}
