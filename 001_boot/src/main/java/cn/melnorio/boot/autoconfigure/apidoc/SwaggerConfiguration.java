/*
 * Spring configuration, active only when the springfox classes are on the classpath, that builds
 * two Swagger 2 Dockets, one per SwaggerCustomizer.DocType. Each Docket starts empty and is passed
 * through every SwaggerCustomizer bean, which sets its group, selectors and info. It also
 * registers a primary resources provider that lists both groups for the UI, a default customizer
 * and a plugin for pageable parameters.
 */
package cn.melnorio.boot.autoconfigure.apidoc;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import com.fasterxml.classmate.TypeResolver;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.util.StopWatch;

import springfox.documentation.schema.TypeNameExtractor;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Swagger 配置类
 *
 */
@Configuration
@EnableSwagger2
@ConditionalOnClass({EnableSwagger2.class, Docket.class, ApiInfo.class})
public class SwaggerConfiguration {

    private final static Logger log = LoggerFactory.getLogger(SwaggerConfiguration.class);

    @PostConstruct
    public void postConstructLog() {
        log.debug("WJeeBoot::SwaggerConfiguration Post Construct...");
    }

    // Injected SwaggerCustomizer beans come in Ordered order, so a later customizer can override
    // settings made by an earlier one on the same Docket.
    @Bean
    public Docket swaggerSpringfoxDocket(List<SwaggerCustomizer> swaggerCustomizers) {
        log.debug("Starting Default Swagger Docket");
        // The stopwatch only times the customizer loop for the debug log and does not change the
        // Docket.
        StopWatch watch = new StopWatch();
        watch.start();
        Docket docket = new Docket(DocumentationType.SWAGGER_2);
        swaggerCustomizers.forEach(swaggerCustomizer -> swaggerCustomizer.customize(docket, SwaggerCustomizer.DocType.SPRING_MVC));
        watch.stop();
        log.debug("Started Swagger in {} ms", watch.getTotalTimeMillis());
        return docket;
    }

    // Same steps as the Spring MVC docket, but each customizer receives JAX_RS so it can tell the
    // two groups apart.
    @Bean
    public Docket swaggerSpringfoxRestDocket(List<SwaggerCustomizer> swaggerCustomizers) {
        log.debug("Starting Rest Swagger Docket");
        StopWatch watch = new StopWatch();
        watch.start();
        Docket docket = new Docket(DocumentationType.SWAGGER_2);
        swaggerCustomizers.forEach(swaggerCustomizer -> swaggerCustomizer.customize(docket, SwaggerCustomizer.DocType.JAX_RS));
        watch.stop();
        log.debug("Started Swagger in {} ms", watch.getTotalTimeMillis());
        return docket;
    }

    // Primary makes this provider win when several SwaggerResourcesProvider beans exist.
    @Bean
    @Primary
    public SwaggerDefaultResourcesProvider getDefaultSwaggerResourcesProvider(WJeeProperties properties, Environment environment) {
        return new SwaggerDefaultResourcesProvider(properties, environment);
    }

    @Bean
    public SwaggerDefaultCustomizer swaggerDefaultCustomizer(WJeeProperties properties, Environment environment) {
        return new SwaggerDefaultCustomizer(properties, environment);
    }

    // Ordered at HIGHEST_PRECEDENCE + 1000, so this plugin runs early but still leaves room before
    // it.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE + 1000)
    public SwaggerPageableBuilderPlugin swaggerPageableBuilderPlugin(TypeNameExtractor nameExtractor, TypeResolver resolver) {
        return new SwaggerPageableBuilderPlugin(nameExtractor, resolver);
    }
}
