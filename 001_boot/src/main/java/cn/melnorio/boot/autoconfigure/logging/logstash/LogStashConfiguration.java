/*
 * At startup, adds a TCP appender to the root logback logger that sends each log event as JSON
 * with an added app_name field. At shutdown, the appender is detached and stopped through the bean
 * lifecycle callbacks. The configuration loads only when logback and the logstash appender are on
 * the classpath and the enabled property is exactly true.
 */
package cn.melnorio.boot.autoconfigure.logging.logstash;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import net.logstash.logback.appender.LogstashTcpSocketAppender;
import net.logstash.logback.encoder.LogstashEncoder;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: 日志(LogStash)，开启 wjee.logging.logstash.enabled 后将日志以 JSON 发送到
 * wjee.logging.logstash.destination（host:port，多个以逗号分隔）
 **/
@Configuration
@ConditionalOnClass({LoggerContext.class, LogstashTcpSocketAppender.class})
@ConditionalOnProperty(prefix = "wjee.logging.logstash", name = "enabled", havingValue = "true")
public class LogStashConfiguration implements InitializingBean, DisposableBean {

    public static final String APPENDER_NAME = "WJEE_LOGSTASH";

    // Has no default, so startup fails when enabled is true but this key is missing.
    @Value("${wjee.logging.logstash.destination}")
    private String destination;

    // Empty default, so app_name is sent as an empty string when no application name is set.
    @Value("${spring.application.name:}")
    private String applicationName;

    private LogstashTcpSocketAppender appender;

    @Override
    public void afterPropertiesSet() {
        // The cast requires logback to be the SLF4J backend; with any other backend it throws
        // ClassCastException at startup.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        LogstashEncoder encoder = new LogstashEncoder();
        encoder.setContext(context);
        encoder.setCustomFields("{\"app_name\":\"" + applicationName + "\"}");
        // The encoder gets its context and is started before it is handed to the appender, which
        // is likewise set up fully before its own start.
        encoder.start();

        appender = new LogstashTcpSocketAppender();
        appender.setName(APPENDER_NAME);
        appender.setContext(context);
        // Each comma-separated entry is trimmed and becomes one destination, so "a:5000, b:5000"
        // yields two.
        for (String item : destination.split(",")) {
            appender.addDestination(item.trim());
        }
        appender.setEncoder(encoder);
        appender.start();
        // Attached last, so only a started appender receives events.
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
    }

    @Override
    public void destroy() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Detached before being stopped, so no event is routed to a stopped appender.
        context.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(appender);
        appender.stop();
    }
}
