/*
 * Opens SSH port-forwarding tunnels when the servlet context starts and closes them when it is
 * destroyed. On startup it reads the node list from the bound properties and creates one session
 * per node through a shared SSHConnection. It then turns each node's comma-separated port mappings
 * into forwards and connects the session. The connection field is kept so contextDestroyed can
 * call closeAll on it; when the node list is empty nothing is opened and the field stays null.
 */
package cn.melnorio.boot.autoconfigure.ssh;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.commons.utils.SSHConnection;
import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.lang.StringUtils;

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
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * SSH搭桥端口映射
 */
@WebListener
@ConditionalOnClass(JSch.class)
@EnableConfigurationProperties(WJeeProperties.class)
@ConditionalOnProperty(prefix = "wjee.context.ssh", name = {"enabled"}, havingValue = "true")
public class SSHWebListener implements ServletContextListener {

  private static final Logger log = LoggerFactory.getLogger(SSHWebListener.class);

  @Autowired private WJeeProperties wJeeProperties;

  // Null until contextInitialized finds at least one node, which is why contextDestroyed checks
  // it.
  private SSHConnection connection;

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    WJeeProperties.WJeeContext.SSHTunnel ssh = wJeeProperties.getContext().getSsh();
    List<WJeeProperties.WJeeContext.SSHTunnel.SSHNodeConfig> nodes = ssh.getNodes();
    if (CollectionUtils.isEmpty(nodes)) {
      return;
    }
    log.info("Trying Open SSH Tunnel ~~~");
    connection = new SSHConnection();
    for (WJeeProperties.WJeeContext.SSHTunnel.SSHNodeConfig node : nodes) {
      // A session is created for every node, even one whose mapping string yields no entries; such
      // a node skips the connect call below.
      SSHConnection.SSHSession sshSession =
          connection.newSession(
              node.getHost(), node.getUsername(), node.getPassword(), node.getPort());
      String portMappings = node.getPortMapping();
      Set<String> portMappingSet = CollectionUtils.tokenizeToSet(portMappings, ",");
      if (CollectionUtils.isEmpty(portMappingSet)) {
        continue;
      }
      // The per-node delimiter separates the source side of a mapping from its target side; colons
      // then split each side.
      String portMappingDelimiter = node.getPortMappingDelimiter();
      for (String portMapping : portMappingSet) {
        if (StringUtils.isBlank(portMapping)) {
          continue;
        }
        List<String> portMappingParts =
            CollectionUtils.tokenizeToList(portMapping, portMappingDelimiter);
        List<String> fromList = CollectionUtils.tokenizeToList(portMappingParts.get(0), ":");
        List<String> toList = CollectionUtils.tokenizeToList(portMappingParts.size() > 1 ? portMappingParts.get(1) : "", ":");
        // The target must be exactly host and port; any other entry, one without the delimiter
        // too, is skipped silently.
        if (CollectionUtils.isEmpty(fromList)
            || CollectionUtils.isEmpty(toList)
            || toList.size() != 2) {
          continue;
        }
        String destHost = toList.get(0);
        Integer destPort = StringUtils.getIntValue(toList.get(1));
        // A one-part source is only a local port, and a two-part source is bind address then port;
        // a source with more than two parts also takes the second branch, using only its first two
        // parts.
        if (fromList.size() == 1) {
          sshSession.forwardPort(StringUtils.getIntValue(fromList.get(0)), destHost, destPort);
        } else {
          sshSession.forwardPort(
              fromList.get(0), StringUtils.getIntValue(fromList.get(1)), destHost, destPort);
        }
      }
      // Connect is called only after every forward for this node has been registered on the
      // session.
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
