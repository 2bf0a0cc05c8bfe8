/*
 * Reserves a free local port when the class loads and registers one ssh node whose port mapping
 * forwards that port to Redis. The test then speaks raw Redis protocol through the forwarded port.
 */
package cn.melnorio.boot.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * At servlet start a local port is forwarded through sshd on 127.0.0.1:22 (user wjee / wjee, set
 * up by .ci/run) to Redis on 127.0.0.1:6379.
 */
@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class SshTunnelJobTest extends JobsTestBase {

    private static final int LOCAL_PORT = freePort();

    private static int freePort() {
        // Port 0 asks the OS for a free port; the socket closes at the end of the try block, which
        // leaves the port unbound for the tunnel to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void tunnel(DynamicPropertyRegistry registry) {
        registry.add("wjee.context.ssh.enabled", () -> "true");
        registry.add("wjee.context.ssh.nodes[0].host", () -> "127.0.0.1");
        registry.add("wjee.context.ssh.nodes[0].username", () -> "wjee");
        registry.add("wjee.context.ssh.nodes[0].password", () -> "wjee");
        registry.add("wjee.context.ssh.nodes[0].port-mapping", () -> LOCAL_PORT + ">127.0.0.1:6379");
    }

    @Test
    void forwardedPortReachesTheService() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", LOCAL_PORT)) {
            // A 10 s read timeout turns a silent tunnel into a failure instead of a hang.
            socket.setSoTimeout(10000);
            // PING in Redis's inline command form, ended by CRLF; the server answers with the
            // simple string +PONG.
            socket.getOutputStream().write("PING\r\n".getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            assertThat(in.readLine()).isEqualTo("+PONG");
        }
    }
}
