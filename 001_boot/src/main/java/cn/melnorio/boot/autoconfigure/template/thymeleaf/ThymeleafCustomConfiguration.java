/*
 * Spring configuration that registers the custom "wjee" dialect and the sample hello element
 * processor as beans. It is active only when SpringTemplateEngine is on the classpath and is
 * applied after Thymeleaf's own auto-configuration. Each bean is created only if the context has
 * no bean of that type, so an application can supply its own.
 */
package cn.melnorio.boot.autoconfigure.template.thymeleaf;

import cn.melnorio.boot.autoconfigure.template.thymeleaf.dialect.DefaultThymeleafDialect;
import cn.melnorio.boot.autoconfigure.template.thymeleaf.processors.HelloWorldProcessor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.spring5.SpringTemplateEngine;

/**
 * 自定义thymeleaf标签配置
 */
@Configuration
@ConditionalOnClass(SpringTemplateEngine.class)
@AutoConfigureAfter(ThymeleafAutoConfiguration.class)
public class ThymeleafCustomConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ThymeleafCustomConfiguration.class);

    /**
     * Logs at debug level once the configuration bean has been constructed and injected.
     */
    @PostConstruct
    public void postConstructLog() {
        log.debug("WJeeBoot::ThymeleafCustomTagConfiguration Post Construct...");
    }

    @Bean
    @ConditionalOnMissingBean(DefaultThymeleafDialect.class)
    public DefaultThymeleafDialect getWJeeThymeleafDialect() {
        return new DefaultThymeleafDialect();
    }

    /**
     * 定义了一个名为"hello"的自定义元素标签,可以在视图引用 {@code <wjee:hello></wjee:hello>}
     */
    @Bean
    @ConditionalOnMissingBean(HelloWorldProcessor.class)
    public HelloWorldProcessor getHelloWorldProcessor() {
        // Being a bean is what lets the dialect's autowired processor array pick this processor
        // up, which is how the hello element joins the dialect.
        return new HelloWorldProcessor();
    }
}
