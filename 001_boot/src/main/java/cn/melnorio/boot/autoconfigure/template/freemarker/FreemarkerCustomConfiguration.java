/*
 * After Spring Boot's FreeMarker auto-configuration, collects every AbstractFreemarkerHash bean
 * and registers each on the FreeMarker Configuration as a shared variable under the name from its
 * getVariable. It also contributes the DefaultFreemarkerHash bean, so that hash is among the ones
 * registered.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.freemarker.FreeMarkerAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自定义模版机制
 */
@Configuration
@ConditionalOnClass(freemarker.template.Configuration.class)
@AutoConfigureAfter({FreeMarkerAutoConfiguration.class})
@EnableConfigurationProperties({WJeeProperties.class})
public class FreemarkerCustomConfiguration implements InitializingBean {

  @Autowired private freemarker.template.Configuration configuration;
  @Autowired private AbstractFreemarkerHash[] freemarkerHashSupports;

  // Static, so the hash bean can be built without first creating this configuration class, whose
  // own fields need the hash beans.
  @Bean
  public static DefaultFreemarkerHash defaultStandardSimpleHash() {
    return new DefaultFreemarkerHash();
  }

  @Override
  public void afterPropertiesSet() {
    if (freemarkerHashSupports == null || freemarkerHashSupports.length == 0) {
      return;
    }
    for (AbstractFreemarkerHash hash : freemarkerHashSupports) {
      // Hashes returning the same variable name replace each other; the one later in the array
      // wins.
      configuration.setSharedVariable(hash.getVariable(), hash);
    }
  }
}
