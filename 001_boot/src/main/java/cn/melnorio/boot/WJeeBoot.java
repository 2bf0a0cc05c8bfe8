/*
 * Starts a Spring Boot application with a shared set of default properties and logs a summary of
 * access URLs once it is running. PROPERTIES is built once at class initialization by defaults(),
 * which fills the boot settings and then calls a cloud hook that only logs. Every boot overload
 * ends in the four-argument form, which merges caller properties into PROPERTIES, gives them to
 * SpringApplication as default properties (the lowest-precedence source), runs the app, and reads
 * the resolved Environment to build the URLs. PROPERTIES is static and mutable, so entries merged
 * by one boot call stay for later calls in the same JVM.
 */
package cn.melnorio.boot;

import cn.melnorio.commons.http.WebUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.unit.DataSize;

/**
 * <p>
 * wjee boot工具类
 * </p>
 */
public class WJeeBoot {

    private static final Logger log = LoggerFactory.getLogger(WJeeBoot.class);

    /**
     * Shared and mutable: boot writes caller properties into this same object rather than into a
     * copy.
     */
    public static final Properties PROPERTIES = defaults();

    public static void boot(Class<?> cls, String[] args) {
        // A null startProperties here means only the built-in defaults are applied.
        boot(cls, args, null);
    }

    public static void boot(Class<?> cls, String[] args, Properties startProperties) {
        boot(cls, args, true, startProperties);
    }

    /**
     * When withDefault is false, neither the built-in defaults nor startProperties are applied;
     * startProperties is ignored entirely.
     */
    public static void boot(Class<?> cls, String[] args, boolean withDefault, Properties startProperties) {
        SpringApplication app = new SpringApplication(cls);
        if (withDefault) {
            // Caller keys replace defaults with the same key; for example, logging.file.path=/tmp/
            // replaces "/var/logs/". A null startProperties is turned into an empty set, so
            // nothing changes.
            PROPERTIES.putAll(startProperties == null ? new Properties() : startProperties);
            app.setDefaultProperties(PROPERTIES);
        }
        // The context is refreshed before the banner is built; if run throws, no banner is logged.
        ConfigurableApplicationContext appContext = app.run(args);

        Environment env = appContext.getEnvironment();
        // Only the presence of a key-store property is checked, not its value, to choose https.
        String protocol = env.getProperty("server.ssl.key-store") != null ? "https" : "http";
        String name = StringUtils.getValue(env.getProperty("spring.application.name"));
        // The port the server really listens on (server.port may be unset or 0).
        String port = StringUtils.getValue(env.getProperty("local.server.port", env.getProperty("server.port")));
        String context = StringUtils.getValue(env.getProperty("server.servlet.context-path"));
        // Active profiles are joined with commas; for example, ["dev","local"] gives "dev,local".
        String profiles = StringUtils.join(env.getActiveProfiles(), ",");
        // The management base path (default "/management", set below) applies only on a management
        // port of its own; otherwise the endpoints sit under the context path.
        String ownManagePort = env.getProperty("management.server.port");
        // A blank or absent management.server.port counts as no separate management port.
        boolean hasManagePort = StringUtils.isNotBlank(ownManagePort);
        // With its own management port, the actual bound port is preferred over the configured
        // one; otherwise management shares the application port.
        String managePort = hasManagePort ? env.getProperty("local.management.port", ownManagePort) : port;
        String manageBasePath = hasManagePort ? env.getProperty("management.server.base-path") : context;
        String endpointBasePath = StringUtils.getValue(env.getProperty("management.endpoints.web.base-path"), "/actuator");
        // Each part is passed through removeLastChar with "/" and then concatenated, and the
        // banner appends "/health" right after; for example, "/management" + "/actuator" gives
        // "/management/actuator".
        String manageContext = StringUtils.removeLastChar(manageBasePath, "/") + StringUtils.removeLastChar(endpointBasePath, "/");
        String swaggerUi = StringUtils.getValue(env.getProperty("springdoc.swagger-ui.path"), "/swagger-ui.html");
        // The local IP is used only in the App External line.
        String ip = WebUtils.getLocalIp();

        // Health and Management use managePort and manageContext; Swagger UI, App Local and App
        // External use the application port and context.
        String banner = "\n------------------------------------------------------------------------\n" +
                "\tApplication '{}' is running! Access URLs:\n" +
                "\tProfile(s)  : {}\n" +
                "\tHealth      : {}://localhost:{}{}/health\n" +
                "\tManagement  : {}://localhost:{}{}\n" +
                "\tSwagger UI  : {}://localhost:{}{}{}\n" +
                "\tApp Local   : {}://localhost:{}{}\n" +
                "\tApp External: {}://{}:{}{}\n" +
                "------------------------------------------------------------------------";
        // The banner has 19 placeholders and this list has 19 arguments in banner order; change
        // both together.
        log.info(banner, name, profiles, protocol, managePort, manageContext, protocol, managePort, manageContext,
                protocol, port, StringUtils.removeLastChar(context, "/"), swaggerUi, protocol, port, context, protocol, ip, port, context);
    }

    private static Properties defaults() {
        Properties settingProperties = new Properties();

        // The boot settings are filled first and the cloud hook runs after them, so it sees the
        // full count.
        initDefaultBootProperties(settingProperties);
        initDefaultCloudProperties(settingProperties);

        return settingProperties;
    }

    /**
     * Properties holds only strings, so numeric values are turned into text with + "".
     */
    private static void initDefaultBootProperties(final Properties settingProperties) {
        // http management base path
        settingProperties.setProperty("management.server.base-path", "/management");

        // banner file location
        settingProperties.setProperty("spring.banner.location", "classpath:META-INF/banner.txt");
        // 关闭auto configuration日志
        settingProperties.setProperty("debug", "false");
        // logging
        settingProperties.setProperty("logging.file.path", "/var/logs/");
        settingProperties.setProperty("logging.config", "classpath:META-INF/logback-spring.xml");
        settingProperties.setProperty("logging.level.wjee.mybatis", "DEBUG");

        // http file compression
        settingProperties.setProperty("server.compression.enabled", "false");
        // http session timeout
        settingProperties.setProperty("server.servlet.session.timeout", "1800s");

        // tomcat max threads
        settingProperties.setProperty("server.tomcat.threads.max", 200 + "");
        // tomcat max pending request
        settingProperties.setProperty("server.tomcat.accept-count", 1000 + "");
        // tomcat max connection
        settingProperties.setProperty("server.tomcat.max-connections", 10000L + "");
        // tomcat post size
        settingProperties.setProperty("server.tomcat.max-http-form-post-size", DataSize.ofMegabytes(20).toBytes() + "");

        // spring http encoding
        settingProperties.setProperty("server.servlet.encoding.enabled", "true");
        settingProperties.setProperty("server.servlet.encoding.force", "true");
        settingProperties.setProperty("server.servlet.encoding.charset", "UTF-8");
        // spring mvc上传文件设置
        settingProperties.setProperty("spring.servlet.multipart.enabled", "true");
        // The per-file limit of 5242880 bytes (5 MB) is below the per-request limit of 10485760
        // bytes (10 MB), so a request can carry more than one full-size file.
        settingProperties.setProperty("spring.servlet.multipart.max-file-size", DataSize.ofMegabytes(5).toBytes() + "");
        settingProperties.setProperty("spring.servlet.multipart.max-request-size", DataSize.ofMegabytes(10).toBytes() + "");

        // spring mvc
        settingProperties.setProperty("spring.mvc.date-format", "yyyy-MM-dd HH:mm:ss");
        settingProperties.setProperty("spring.mvc.dispatch-trace-request", "true");
        settingProperties.setProperty("spring.web.locale", "zh_CN");

        // spring jackson
        settingProperties.setProperty("spring.jackson.time-zone", "GMT+8");
        settingProperties.setProperty("spring.jackson.date-format", "yyyy-MM-dd HH:mm:ss");

        // resource cache
        settingProperties.setProperty("spring.web.resources.cache.period", "24h");
        // resource chain
        settingProperties.setProperty("spring.web.resources.chain.enabled", "true");
        settingProperties.setProperty("spring.web.resources.chain.compressed", "true");
        settingProperties.setProperty("spring.web.resources.chain.strategy.content.enabled", "true");

        // freemarker
        settingProperties.setProperty("spring.freemarker.cache", "false");
        settingProperties.setProperty("spring.freemarker.suffix", ".ftl");
        settingProperties.setProperty("spring.freemarker.charset", "UTF-8");
        settingProperties.setProperty("spring.freemarker.content-type", "text/html");
        settingProperties.setProperty("spring.freemarker.requestContextAttribute", "rc");
        settingProperties.setProperty("spring.freemarker.exposeSpringMacroHelpers", "true");
        settingProperties.setProperty("spring.freemarker.settings.template_update_delay", "0");
        settingProperties.setProperty("spring.freemarker.prefer-file-system-access", "false");

        // rabbitmq
        settingProperties.setProperty("spring.rabbitmq.template.retry.enabled", "true");

        // ehcache-3
        settingProperties.setProperty("spring.cache.jcache.provider", "org.ehcache.jsr107.EhcacheCachingProvider");

        // mysql
        settingProperties.setProperty("spring.sql.init.platform", "mysql");
        settingProperties.setProperty("spring.sql.init.continue-on-error", "false");
        // %2B is the percent-encoded "+", so the server time zone matches the GMT+8 used for
        // Jackson.
        settingProperties.setProperty("wjee.mysql.default.config", "useUnicode=true&characterEncoding=utf-8&autoReconnect=true&autoReconnectForPools=true&serverTimezone=GMT%2B8");

        // hikari
        settingProperties.setProperty("spring.datasource.hikari.maximum-pool-size", Runtime.getRuntime().availableProcessors() * 2 + 1 + "");
        // 1800000 ms is 30 minutes, the same span as the session timeout.
        settingProperties.setProperty("spring.datasource.hikari.max-lifetime", 1800000 + "");
        settingProperties.setProperty("spring.datasource.hikari.connection-test-query", "select 1");
        settingProperties.setProperty("spring.datasource.hikari.validation-timeout", "3000");

        // jpa
        settingProperties.setProperty("spring.jpa.show-sql", "true");
        settingProperties.setProperty("spring.jpa.generate-ddl", "false");
        settingProperties.setProperty("spring.jpa.hibernate.ddl-auto", "none");
        settingProperties.setProperty("spring.jpa.database-platform", "org.hibernate.dialect.MySQL5InnoDBDialect");

        // liquibase
        settingProperties.setProperty("spring.liquibase.enabled", "true");
        settingProperties.setProperty("spring.liquibase.drop-first", "false");
        settingProperties.setProperty("spring.liquibase.change-log", "classpath:liquibase/db.changelog-master.xml");
    }

    /**
     * Adds no properties and only logs the current count at debug level.
     */
    private static void initDefaultCloudProperties(final Properties settingProperties) {
        log.debug("setting default properties for cloud. {}", settingProperties.size());
    }
}
