/*
 * Registers the CorsFilter as a servlet filter when wjee.webcontext.cors.enabled-filter is true,
 * building it from the webcontext section of WJeeProperties.
 */
package cn.melnorio.boot.autoconfigure.webmvc.filters;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

/**
 * 定制一个跨域过滤器
 */
@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@EnableConfigurationProperties({WJeeProperties.class})
@ConditionalOnProperty(prefix = "wjee.webcontext.cors", name = "enabled-filter", havingValue = "true")
public class CorsFilterConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public FilterRegistrationBean<CorsFilter> wjeeCorsFilter(WJeeProperties properties) {
        FilterRegistrationBean<CorsFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new CorsFilter(properties.getWebcontext()));
        // Highest precedence means this filter runs before filters that have any larger order
        // value.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        // The registration name is the class's simple name, CorsFilter.
        registration.setName(CorsFilter.class.getSimpleName());
        return registration;
    }
}
