/*
 * Opens a loopback listener when the class loads, before the Spring context exists, and hands its
 * port to the logstash destination property so the appender connects there. The test logs one
 * message, accepts the appender's connection, reads JSON lines until one carries that message, and
 * checks two of its fields.
 */
package cn.melnorio.boot.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Log events reach a Logstash-style TCP listener on 127.0.0.1 as JSON lines. Its own context:
 * the appender joins logback when the context starts, and a later start resets logback.
 */
@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class LogstashJobTest extends JobsTestBase {

    private static final ServerSocket LISTENER = listen();

    private static ServerSocket listen() {
        try {
            // Port 0 lets the OS pick a free port, binding to loopback keeps the listener off
            // other interfaces, and the backlog of 50 queues the appender's connection until
            // accept runs.
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // accept gives up after 20 s with a SocketTimeoutException, so a missing appender
            // fails the test instead of hanging it.
            socket.setSoTimeout(20000);
            return socket;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void logstash(DynamicPropertyRegistry registry) {
        registry.add("wjee.logging.logstash.enabled", () -> "true");
        registry.add("wjee.logging.logstash.destination", () -> "127.0.0.1:" + LISTENER.getLocalPort());
    }

    @Test
    void logEventsReachTheListener() throws IOException {
        LoggerFactory.getLogger(LogstashJobTest.class).info("hello logstash");
        try (Socket socket = LISTENER.accept()) {
            socket.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            // Earlier events, such as startup logs, can arrive first on the same connection and
            // are skipped; each read also times out after 20 s.
            while (!line.contains("hello logstash")) {
                line = in.readLine();
            }
            JsonNode event = new ObjectMapper().readTree(line);
            assertThat(event.get("message").asText()).isEqualTo("hello logstash");
            assertThat(event.get("app_name").asText()).isEqualTo("wjee-boot-001-test");
        }
    }
}
