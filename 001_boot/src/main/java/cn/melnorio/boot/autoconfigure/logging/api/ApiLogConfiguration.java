/*
 * Turns on API logging only when wjee.logging.api.enabled equals "true". It then registers a
 * servlet filter that writes one JSON log entry per request, along with the LoggingBodyAdvice bean
 * whose attribute keys that filter reads for the logged bodies.
 */
package cn.melnorio.boot.autoconfigure.logging.api;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 日志配置
 * Instance Created By ApiLogConfiguration
 *
 */
@Configuration
@ConditionalOnProperty(prefix = "wjee.logging.api", name = "enabled", havingValue = "true")
public class ApiLogConfiguration {
    /**
     * 注册Api日志过滤器
     *
     * @return
     */
    @Bean
    public FilterRegistrationBean<ApiLoggingFilter> getApiLoggingFilter() {
        FilterRegistrationBean<ApiLoggingFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(new ApiLoggingFilter());
        filterRegistrationBean.addUrlPatterns("/*");
        return filterRegistrationBean;
    }

    /**
     * 注册请求响应参数日志
     *
     * @return
     */
    @Bean
    public LoggingBodyAdvice getLoggingBodyAdvice() {
        return new LoggingBodyAdvice();
    }
}
