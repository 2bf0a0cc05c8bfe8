/*
 * Opens SSH port-forwarding tunnels when the servlet context starts and closes them when it stops.
 * contextInitialized creates one shared SSHConnection, opens a session for each configured node,
 * registers that node's port mappings on the session and then connects it. contextDestroyed calls
 * closeAll on the same connection. The listener is conditional on JSch being present and on
 * wjee.webcontext.ssh.enabled being true.
 */
package cn.melnorio.boot.autoconfigure.webmvc;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.commons.string.StringUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;
import cn.melnorio.boot.commons.utils.SSHConnection;

import com.jcraft.jsch.JSch;

import java.util.List;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * SSH隧道网络监听
 */
@WebListener
@ConditionalOnClass(JSch.class)
@ConditionalOnProperty(prefix = "wjee.webcontext.ssh", name = "enabled", havingValue = "true")
public class SSHWebListener implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(SSHWebListener.class);

    @Autowired
    private WJeeProperties wJeeProperties;

    /**
     * Created only when at least one node is configured; it stays null otherwise, which
     * contextDestroyed checks.
     */
    private SSHConnection connection;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        WJeeProperties.WebContext.SSHTunnel ssh = wJeeProperties.getWebcontext().getSsh();
        List<WJeeProperties.WebContext.SSHTunnel.SSHNodeConfig> nodes = ssh.getNodes();
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        log.info("Trying Open SSH Tunnel ~~~");
        connection = new SSHConnection();
        for (WJeeProperties.WebContext.SSHTunnel.SSHNodeConfig node : nodes) {
            SSHConnection.SSHSession sshSession = connection.newSession(node.getHost(), node.getUsername(), node.getPassword(), node.getPort());
            String portMappings = node.getPortMapping();
            Set<String> portMappingSet = CollectionUtils.tokenizeToSet(portMappings);
            // A node whose mapping text tokenizes to nothing moves on to the next node without
            // calling connect.
            if (CollectionUtils.isEmpty(portMappingSet)) {
                continue;
            }
            String portMappingDelimiter = node.getPortMappingDelimiter();
            for (String portMapping : portMappingSet) {
                if (StringUtils.isBlank(portMapping)) {
                    continue;
                }
                // Each mapping is split by the node's own delimiter into a from part and a to
                // part. With the delimiter =, the mapping 3307=db:3306 gives from [3307] and to
                // [db, 3306].
                List<String> portMappingParts = CollectionUtils.tokenizeToList(portMapping, portMappingDelimiter);
                List<String> fromList = CollectionUtils.tokenizeToList(portMappingParts.get(0), ":");
                List<String> toList = CollectionUtils.tokenizeToList(portMappingParts.size() > 1 ? portMappingParts.get(1) : "", ":");
                // The to part must be exactly host:port; any mapping that fails this, or has no
                // delimiter, is skipped.
                if (CollectionUtils.isEmpty(fromList) || CollectionUtils.isEmpty(toList) || toList.size() != 2) {
                    continue;
                }
                String destHost = toList.get(0);
                Integer destPort = StringUtils.getIntValue(toList.get(1));
                // A one-part from passes only a local port, so the example forwards 3307 to
                // db:3306. A two-part from such as localhost:3307 also passes its host text, and
                // any parts after the second are ignored.
                if (fromList.size() == 1) {
                    sshSession.forwardPort(StringUtils.getIntValue(fromList.get(0)), destHost, destPort);
                } else {
                    sshSession.forwardPort(fromList.get(0), StringUtils.getIntValue(fromList.get(1)), destHost, destPort);
                }
            }
            // Connects only after all of this node's forwards are registered.
            sshSession.connect();
        }
        log.info("SSH Tunnel Open Success!");
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (connection != null) {
            connection.closeAll();
        }
    }

}
