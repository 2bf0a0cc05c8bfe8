/*
 * Creates JSch SSH sessions with password login, can set local port forwards on them, and connects
 * them. Each session is kept in a map keyed by host, user and port so it can later be disconnected
 * on its own or together with the rest. Calls chain: newSession returns an SSHSession, its
 * forwardPort returns the same SSHSession, and its connect hands back the owning SSHConnection.
 */
package cn.melnorio.boot.commons.utils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * SSH 连接构建
 */
public class SSHConnection {

    /**
     * Holds one entry per host/user/port key. newSession overwrites an existing entry for the same
     * key without disconnecting it.
     */
    private Map<String, Session> sessionMap = new HashMap<>();

    private JSch jsch = createJSch();

    private static JSch createJSch() {
        JSch jsch = new JSch();
        // Host keys come from ~/.ssh/known_hosts when that file exists; otherwise JSch starts with
        // no known hosts.
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile()) {
            try {
                jsch.setKnownHosts(knownHosts.getPath());
            } catch (JSchException e) {
                throw new RuntimeException("Known Hosts Load Fail", e);
            }
        }
        return jsch;
    }

    public SSHSession newSession(String host, String username, String password, int port) {
        String key = getCacheKey(host, username, port);
        SSHSession sshSession = new SSHSession(this, host, username, password, port);
        sessionMap.put(key, sshSession.getSession());
        return sshSession;
    }

    public SSHConnection closeSession(String host, String username, int port) {
        String key = getCacheKey(host, username, port);
        Session session = sessionMap.get(key);
        if (session != null) {
            // For an unknown key nothing is disconnected and the remove does nothing.
            session.disconnect();
        }
        sessionMap.remove(key);
        return this;
    }

    public SSHConnection closeAll() {
        for (Map.Entry<String, Session> entry : sessionMap.entrySet()) {
            entry.getValue().disconnect();
        }
        sessionMap.clear();
        return this;
    }

    private String getCacheKey(String host, String username, int port) {
        return "session_" + host + "_" + username + "_" + port;
    }

    /**
     * It is an inner class so it can use the enclosing instance's jsch. The connection field is
     * what connect returns for chaining.
     */
    public class SSHSession {

        SSHConnection connection;

        private Session session;

        private SSHSession(SSHConnection connection, String host, String username, String password, int port) {
            try {
                this.connection = connection;
                session = jsch.getSession(username, host, port);
                session.setPassword(password);
            } catch (JSchException e) {
                throw new RuntimeException("Session Created Fail", e);
            }
        }

        public SSHSession forwardPort(int localPort, String destHost, int destPort) {
            // Binds the forwarded port on loopback only, so other machines cannot reach it.
            return forwardPort("127.0.0.1", localPort, destHost, destPort);
        }

        public SSHSession forwardPort(String bindHost, int localPort, String destHost, int destPort) {
            try {
                session.setPortForwardingL(bindHost, localPort, destHost, destPort);
            } catch (JSchException e) {
                throw new RuntimeException("Session ForwardPort Fail", e);
            }
            return this;
        }

        public SSHConnection connect() {
            try {
                this.session.connect();
            } catch (JSchException e) {
                throw new RuntimeException("Session Connect Fail", e);
            }
            return this.connection;
        }

        public Session getSession() {
            return session;
        }
    }
}
