/*
 * Registers a servlet filter wrapping CorsFilter, built from the context section of
 * WJeeProperties, only when the property wjee.context.cors.enabled-filter equals "true"; with any
 * other value, or none, the whole configuration is skipped.
 */
package cn.melnorio.boot.autoconfigure.cors;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@EnableConfigurationProperties({WJeeProperties.class})
@ConditionalOnProperty(prefix = "wjee.context.cors", name = "enabled-filter", havingValue = "true")
public class CorsFilterConfiguration {

    // Skipped when the context already holds a bean of this return type, so an application can
    // supply its own registration.
    @Bean
    @ConditionalOnMissingBean
    public FilterRegistrationBean<CorsFilter> wjeeCorsFilter(WJeeProperties wJeeProperties) {
        FilterRegistrationBean<CorsFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new CorsFilter(wJeeProperties.getContext()));
        // Highest precedence puts this filter ahead of the other registered filters, so
        // cross-origin handling runs before they see the request.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        registration.setName(CorsFilter.class.getSimpleName());
        return registration;
    }
}
