/*
 * Runs TestApp against an embedded Kafka broker on a random local port and checks two jobs. Log
 * lines from two named loggers must reach the "logs" and "api_logs" topics according to logger and
 * marker. The standard line arrives as JSON carrying MDC and service fields, and the API line
 * arrives as the bare message. Orders sent to "orders" must reach a batch listener built from the
 * library's batch container factory and have their offsets committed once it acknowledges.
 */
package cn.melnorio.boot;

import cn.melnorio.app.TestApp;
import cn.melnorio.boot.logging.LoggingProperties;
import cn.melnorio.boot.logging.kafka.KafkaLog4j2Appender;
import cn.melnorio.boot.message.KafkaConfiguration;
import cn.melnorio.boot.test.WJeeSpringBootTestContextBootstrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Kafka jobs against the embedded broker: log shipping through KafkaLog4j2Appender (so this
 * class runs with the log4j2 backend, surefire execution "log4j2") and the batch listener factory.
 */
@SpringBootTest(classes = {TestApp.class, KafkaLog4j2Test.App.class})
@BootstrapWith(WJeeSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = {"logging.config=", "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "spring.kafka.consumer.group-id=orders-group", "spring.kafka.consumer.auto-offset-reset=earliest",
        "wjee.logging.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}", "wjee.logging.biz-group=shop"})
@EmbeddedKafka(topics = {"logs", "api_logs", "orders"}, brokerProperties = "listeners=PLAINTEXT://127.0.0.1:0")
class KafkaLog4j2Test {

    @Autowired
    EmbeddedKafkaBroker broker;

    @Test
    void logsShipToTheirTopicsByMarker() {
        // The TraceId must show up in the JSON of the shipped standard line.
        MDC.put("TraceId", "t-9");
        Logger std = LoggerFactory.getLogger("kafkaStdLogger");
        Logger io = LoggerFactory.getLogger("kafkaIoLogger");
        // Of these four lines the test expects two records: the unmarked std line on "logs" and
        // the API_LOGS io line on "api_logs".
        std.info("std line");
        std.info(MarkerFactory.getMarker("API_LOGS"), "api on std");
        io.info(MarkerFactory.getMarker("API_LOGS"), "{\"api\":1}");
        io.info("plain on io");
        // Cleared right after logging so the TraceId does not stay on the test thread.
        MDC.clear();

        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        // A separate consumer group, so reading the log topics leaves the orders-group offsets
        // alone.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(
                KafkaTestUtils.consumerProps("logs-group", "false", broker), new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("logs", "api_logs"));
            long end = System.currentTimeMillis() + 60_000;
            // Polls a second at a time until two records arrive or 60 seconds pass; a timeout then
            // shows up as the size mismatch below.
            while (records.size() < 2 && System.currentTimeMillis() < end) {
                consumer.poll(Duration.ofSeconds(1)).forEach(records::add);
            }
        }
        assertEquals(2, records.size());
        for (ConsumerRecord<String, String> record : records) {
            if (record.topic().equals("logs")) {
                assertTrue(record.value().contains("\"message\":\"std line\""), record.value());
                assertTrue(record.value().contains("\"TraceId\":\"t-9\""), record.value());
                assertTrue(record.value().contains("\"ServiceGroup\":\"shop\""), record.value());
                assertTrue(record.value().contains("\"ServiceName\":\"wjee-test\""), record.value());
            } else {
                // API records carry the message text exactly, with no JSON around it.
                assertEquals("{\"api\":1}", record.value());
            }
        }
    }

    @Test
    void batchListenerAcknowledgesManually(@Autowired KafkaTemplate<String, String> kafka) throws Exception {
        for (String order : new String[]{"o1", "o2", "o3"}) {
            kafka.send("orders", order);
        }
        // Pushes out any buffered sends before waiting on offsets.
        kafka.flush();
        long committed = 0;
        try (AdminClient admin = AdminClient.create(Map.of("bootstrap.servers", broker.getBrokersAsString()))) {
            long end = System.currentTimeMillis() + 60_000;
            while (committed < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(500);
                // Sums committed offsets over the group's partitions. A committed offset is the
                // next one to read, so three acknowledged records give 3, e.g. 2 + 1 across two
                // partitions.
                committed = admin.listConsumerGroupOffsets("orders-group").partitionsToOffsetAndMetadata().get()
                        .values().stream().mapToLong(OffsetAndMetadata::offset).sum();
            }
        }
        assertEquals(3, committed);
        // containsAll, since the orders may come in several batches and in any order.
        assertTrue(App.ORDERS.containsAll(List.of("o1", "o2", "o3")));
    }

    // Extra configuration passed to @SpringBootTest, where its @Bean method and @KafkaListener
    // take effect.
    static class App {
        static final List<String> ORDERS = new CopyOnWriteArrayList<>();

        @Bean
        KafkaLog4j2Appender kafkaLog4j2Appender(LoggingProperties properties) {
            // The second argument matches the ServiceName the log test expects in the JSON.
            return new KafkaLog4j2Appender(properties, "wjee-test", "test");
        }

        /**
         * Receives a list of payloads per delivery through the library's batch container factory.
         */
        @KafkaListener(topics = "orders", containerFactory = KafkaConfiguration.KAFKA_BATCH_CONTAINER_FACTORY)
        public void onOrders(List<String> orders, Acknowledgment ack) {
            ORDERS.addAll(orders);
            // Acknowledging after storing the batch is what lets the committed offsets the test
            // waits on advance.
            ack.acknowledge();
        }
    }
}
