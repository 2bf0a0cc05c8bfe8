/*
 * Adds two Kafka-backed log4j2 appenders to the running logger context when Spring initializes the
 * bean. One sends events marked API_LOGS to the IO-logs topic as raw message text. The other sends
 * all other events to the standard logs topic as compact JSON. afterPropertiesSet builds one
 * shared set of producer properties and calls initKafkaLogger once per stream. Each call registers
 * a KafkaAppender, wraps it in an AsyncAppender and attaches that to a dedicated logger, so only
 * events logged through kafkaIoLogger or kafkaStdLogger reach Kafka.
 */
package cn.melnorio.boot.logging.kafka;

import cn.melnorio.boot.logging.LoggingProperties;
import cn.melnorio.commons.lang.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.appender.mom.kafka.KafkaAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.filter.MarkerFilter;
import org.apache.logging.log4j.core.layout.JsonLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.util.KeyValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Registers Kafka appenders for the standard logs and the API logs on the log4j2 context.
 */
public class KafkaLog4j2Appender implements InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaLog4j2Appender.class);

    private final AtomicBoolean initFlag = new AtomicBoolean(false);

    private final String bootstrapServers;

    private final String topic;

    private final String ioLogsTopic;

    /**
     * Record key used by both Kafka appenders; StringUtils.getValue receives the configured log
     * key with null as its second argument.
     */
    private final String key;

    private static final String KAFKA_STD_LOGGER = "kafkaStdLogger";
    private static final String KAFKA_STD_LOGGER_APPENDER = "kafkaStdLoggerAppender";
    private static final String KAFKA_IO_LOGGER = "kafkaIoLogger";
    private static final String KAFKA_IO_LOGGER_APPENDER = "kafkaIoLoggerAppender";

    private final String bizGroup;

    private final String appName;

    private final String envName;

    public KafkaLog4j2Appender(LoggingProperties loggingProperties, String springAppName, String activeProfile) {
        LoggingProperties.KafkaLog kafka = loggingProperties.getKafka();
        this.bootstrapServers = kafka.getBootstrapServers();
        this.topic = kafka.getLogsTopic();
        this.ioLogsTopic = kafka.getIoLogsTopic();
        this.key = StringUtils.getValue(kafka.getLogKey(), null);
        this.bizGroup = StringUtils.getValue(loggingProperties.getBizGroup(), "");
        this.appName = StringUtils.getValue(loggingProperties.getSvName(), springAppName);
        this.envName = StringUtils.getValue(loggingProperties.getEnv(), activeProfile);
    }


    @Override
    public void afterPropertiesSet() {
        if (initFlag.get()) {
            return;
        }
        // getContext(false) returns the log4j2 context whose configuration is changed in place;
        // the cast needs log4j2 core to back the API.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        List<Property> list = getKafkaProperties();
        Property[] props = list.toArray(new Property[0]);
        // The IO stream is built first; each call catches its own exceptions, so a failure in one
        // still lets the other be created.
        initKafkaLogger(true, ctx, config, props);
        initKafkaLogger(false, ctx, config, props);
    }


    private void initKafkaLogger(boolean isIoLog, LoggerContext ctx, Configuration config, Property[] props) {
        try {
            MarkerFilter filter;
            String appenderName;
            String kafkaTopic;
            String loggerName;
            Layout<?> layout;
            if (isIoLog) {
                // Accepts only API_LOGS events and writes just the message (%m), so the Kafka
                // payload is exactly the string the caller logged.
                filter = MarkerFilter.createFilter("API_LOGS", Filter.Result.ACCEPT, Filter.Result.DENY);
                appenderName = KAFKA_IO_LOGGER_APPENDER;
                kafkaTopic = ioLogsTopic;
                loggerName = KAFKA_IO_LOGGER;
                layout = PatternLayout.newBuilder().withCharset(StandardCharsets.UTF_8).withPattern("%m").build();
            } else {
                // Inverse filter: API_LOGS events are denied and all others pass, so no event
                // reaches both topics.
                filter = MarkerFilter.createFilter("API_LOGS", Filter.Result.DENY, Filter.Result.ACCEPT);
                appenderName = KAFKA_STD_LOGGER_APPENDER;
                kafkaTopic = topic;
                loggerName = KAFKA_STD_LOGGER;
                // TraceId and BizTraceId are ${ctx:...} lookups resolved from the thread context
                // for each event, while Env, ServiceName and ServiceGroup are fixed at
                // construction.
                layout = JsonLayout.newBuilder().setConfiguration(config).setAdditionalFields(new KeyValuePair[]{
                        new KeyValuePair("TraceId", "${ctx:TraceId}"),
                        new KeyValuePair("BizTraceId", "${ctx:BizTraceId}"),
                        new KeyValuePair("Env", envName),
                        new KeyValuePair("ServiceName", appName),
                        new KeyValuePair("ServiceGroup", bizGroup),
                }).setEventEol(true)
                        .setIncludeTimeMillis(true)
                        .setStacktraceAsString(true)
                        .setCompact(true)
                        .build();
            }

            // ignoreExceptions keeps send errors away from the logging caller, and syncSend false
            // does not wait for the broker.
            KafkaAppender kafkaAppender = KafkaAppender.newBuilder()
                    .setConfiguration(config)
                    .setName(appenderName)
                    .setIgnoreExceptions(true)
                    .setLayout(layout)
                    .setPropertyArray(props)
                    .setKey(key)
                    .setTopic(kafkaTopic)
                    .setSyncSend(false)
                    .setFilter(filter)
                    .build();
            // Must precede building the AsyncAppender, which resolves its appender reference by
            // name from the configuration when it starts.
            config.addAppender(kafkaAppender);
            kafkaAppender.start();
            // The INFO level on the reference drops DEBUG and TRACE events before they reach
            // Kafka.
            AppenderRef ref = AppenderRef.createAppenderRef(appenderName, Level.INFO, null);
            AppenderRef[] refs = new AppenderRef[]{ref};
            AsyncAppender asyncAppender = AsyncAppender
                    .newBuilder()
                    .setAppenderRefs(refs)
                    .setConfiguration(config)
                    .setName(loggerName + "Async")
                    .build();
            asyncAppender.start();
            // add the async appender to logger
            org.apache.logging.log4j.core.Logger interLogger = ctx.getLogger(loggerName);
            interLogger.addAppender(asyncAppender);
            ctx.updateLoggers();
        } catch (Exception e) {
            // Errors are only logged, so startup continues without that Kafka stream.
            LOG.error("initIoLogger fail", e);
        }
    }


    /**
     * acks=1 waits for the partition leader only, and linger.ms=10000 lets batches wait up to 10
     * seconds. buffer.memory=10485760 is 10 x 1024 x 1024 bytes, and request.timeout.ms=1000 gives
     * each request one second.
     */
    private List<Property> getKafkaProperties() {
        List<Property> list = new ArrayList<>();
        list.add(Property.createProperty("bootstrap.servers", bootstrapServers));
        list.add(Property.createProperty("acks", "1"));
        list.add(Property.createProperty("retries", "3"));
        list.add(Property.createProperty("linger.ms", "10000"));
        list.add(Property.createProperty("buffer.memory", "10485760"));
        list.add(Property.createProperty("request.timeout.ms", "1000"));
        return list;
    }

}
