/*
 * Spring configuration that binds WJeeProperties and registers the CORS configurer, a fail-fast
 * Hibernate Validator and the SpringContextUtils holder. It is active only when the servlet API,
 * DispatcherServlet and WebMvcConfigurer are on the classpath.
 */
package cn.melnorio.boot.autoconfigure.web;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import javax.servlet.Servlet;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.HibernateValidator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableConfigurationProperties(WJeeProperties.class)
@ConditionalOnClass({Servlet.class, DispatcherServlet.class, WebMvcConfigurer.class})
public class WebContextConfiguration {

    @Bean
    public DefaultWebMvcConfigurer getDefaultWebMvcConfigurer(WJeeProperties properties) {
        return new DefaultWebMvcConfigurer(properties);
    }

    @Bean
    public Validator validator() {
        // failFast(true) stops validation at the first constraint violation, so callers see at
        // most one error per validated object.
        final ValidatorFactory validatorFactory = Validation.byProvider(HibernateValidator.class).configure().failFast(true).buildValidatorFactory();
        return validatorFactory.getValidator();
    }

    @Bean
    public SpringContextUtils getSpringContextTemplate() {
        // Registering it as a bean is what makes Spring inject the application context into its
        // static field.
        return new SpringContextUtils();
    }

}
