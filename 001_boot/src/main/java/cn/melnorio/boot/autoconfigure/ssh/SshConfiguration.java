/*
 * Registers SSHWebListener as a bean, but only in a servlet MVC application (Servlet,
 * DispatcherServlet and WebMvcConfigurer on the classpath) and only when wjee.context.ssh.enabled
 * is exactly "true". The listener class repeats the same property condition.
 */
package cn.melnorio.boot.autoconfigure.ssh;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import javax.servlet.Servlet;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableConfigurationProperties(WJeeProperties.class)
@ConditionalOnClass({Servlet.class, DispatcherServlet.class, WebMvcConfigurer.class})
public class SshConfiguration {

  @Bean
  @ConditionalOnProperty(
      prefix = "wjee.context.ssh",
      name = {"enabled"},
      havingValue = "true")
  public SSHWebListener getSSHWebListener() {
    // Created with new, so the listener's autowired WJeeProperties is filled in by the container
    // after this method returns.
    return new SSHWebListener();
  }
}
