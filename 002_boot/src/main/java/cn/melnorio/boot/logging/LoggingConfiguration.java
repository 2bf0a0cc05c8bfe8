/*
 * Wires the HTTP request and response logging pieces into a servlet application. The nested
 * IoLogConfiguration binds the wjee.logging properties and registers a filter, a body advice and
 * an aspect. It does so only when the filter and advice classes are present, the application is a
 * servlet web application, and wjee.logging.api.enabled is true or unset. TraceLogConfiguration
 * adds its aspect with no conditions.
 */
package cn.melnorio.boot.logging;

import cn.melnorio.boot.logging.aspect.ApiLogAdvice;
import cn.melnorio.boot.logging.aspect.ApiLogAspect;
import cn.melnorio.boot.logging.aspect.ApiLogFilter;
import cn.melnorio.boot.logging.aspect.TraceLogAspect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

@Configuration
public class LoggingConfiguration implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(LoggingConfiguration.class);

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("LoggingConfiguration init...");
    }

    /**
     * LoggingProperties is enabled here, so its bean exists only when these conditions hold, which
     * is also when getApiLoggingFilter needs to inject it.
     */
    @EnableConfigurationProperties(LoggingProperties.class)
    @ConditionalOnClass({FilterRegistrationBean.class, RequestBodyAdvice.class})
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnProperty(prefix = "wjee.logging.api", name = "enabled", havingValue = "true", matchIfMissing = true)
    public static class IoLogConfiguration {

        @Bean
        public FilterRegistrationBean<ApiLogFilter> getApiLoggingFilter(LoggingProperties loggingProperties) {
            // The filter receives only the ioLog section, which the properties constructor fills
            // with defaults unless configuration sets it to null.
            LoggingProperties.IoLogConfig ioLogConfig = loggingProperties.getIoLog();
            FilterRegistrationBean<ApiLogFilter> filterRegistrationBean = new FilterRegistrationBean<>();
            filterRegistrationBean.setFilter(new ApiLogFilter(ioLogConfig));
            filterRegistrationBean.addUrlPatterns("/*");
            // HIGHEST_PRECEDENCE + 1000 runs this filter, mapped to every URL, before filters with
            // larger order values, while leaving room for filters that must run earlier.
            filterRegistrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 1000);
            filterRegistrationBean.setName("apiLogFilter");
            return filterRegistrationBean;
        }

        @Bean
        public ApiLogAdvice getLoggingBodyAdvice() {
            return new ApiLogAdvice();
        }

        @Bean
        public ApiLogAspect getLogAspect(ObjectProvider<ApiLogAspect.LogCustomizer> customizerObjectProvider) {
            return new ApiLogAspect(customizerObjectProvider);
        }
    }

    @Configuration
    public static class TraceLogConfiguration {
        @Bean
        public TraceLogAspect getTraceLogAspect() {
            return new TraceLogAspect();
        }
    }

}
