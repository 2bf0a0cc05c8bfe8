/*
 * Adds Thymeleaf extensions when Thymeleaf is on the classpath: a template resolver backed by
 * WJeeTemplateLoader beans, created only when such a bean exists, plus a default dialect and an
 * example element processor that applications can replace with their own beans.
 */
package cn.melnorio.boot.template.thymeleaf;

import cn.melnorio.boot.template.content.WJeeTemplateLoader;
import cn.melnorio.boot.template.thymeleaf.dialect.DefaultThymeleafDialect;
import cn.melnorio.boot.template.thymeleaf.resolver.DynamicTemplateResolver;
import cn.melnorio.boot.template.thymeleaf.tags.HelloWorldProcessor;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.Thymeleaf;

@Configuration
@ConditionalOnClass({Thymeleaf.class})
@EnableConfigurationProperties(ThymeleafProperties.class)
public class ThymeleafExtConfiguration {

  @Bean
  @ConditionalOnBean(WJeeTemplateLoader.class)
  public DynamicTemplateResolver getThymeleafDbTemplateResolverImpl(ThymeleafProperties thymeleafProperties,
                                                                    ObjectProvider<List<WJeeTemplateLoader>> providers) {
    DynamicTemplateResolver resolver = new DynamicTemplateResolver(providers);
    //设置为false模板改变后马上反映，不继续使用缓存的历史html内容
    resolver.setCacheable(thymeleafProperties.isCache());
    // Fixed to UTF-8; the encoding in ThymeleafProperties is not consulted.
    resolver.setCharacterEncoding("UTF-8");
    return resolver;
  }

  @Bean
  @ConditionalOnMissingBean(DefaultThymeleafDialect.class)
  public DefaultThymeleafDialect getCustomThymeleafDialect() {
    return new DefaultThymeleafDialect();
  }

  @Bean
  @ConditionalOnMissingBean(HelloWorldProcessor.class)
  public HelloWorldProcessor getHelloWorldProcessor() {
    return new HelloWorldProcessor();
  }
}
