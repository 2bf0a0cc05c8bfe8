/*
 * Registers the library's web beans: a SpringUtils bean unless one already exists and, in servlet
 * applications only, a nested WebMvcConfigurer. That configurer adds a filter wrapping GET
 * requests in GetRequestWrapper. It also registers AccessInterceptor and SecurityApiInterceptor,
 * each at the order it reports, and maps CORS from the bound WJeeProperties. The interceptors are
 * created with new inside addInterceptors, from the properties and the handler provider injected
 * into the configurer.
 */
package cn.melnorio.boot.context;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.boot.security.access.AccessInterceptor;
import cn.melnorio.boot.security.crypto.aspect.SecurityApiInterceptor;
import cn.melnorio.boot.security.crypto.handler.SecurityApiHandler;
import cn.melnorio.commons.enums.HttpMethodEnum;

import java.util.List;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web相关配置: 静态上下文SpringUtils, GET请求参数包装, 接口拦截器与跨域
 */
@Configuration
public class WebConfiguration {

    /**
     * Creating this bean is what fills SpringUtils' static context.
     */
    @Bean
    @ConditionalOnMissingBean(SpringUtils.class)
    public SpringUtils getSpringUtils() {
        return new SpringUtils();
    }

    /**
     * Loaded only in servlet web applications; it also binds WJeeProperties so the constructor can
     * receive it.
     */
    @Configuration
    @EnableConfigurationProperties(WJeeProperties.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class WebMvcConfig implements WebMvcConfigurer {

        private final WJeeProperties properties;
        /**
         * An ObjectProvider defers resolving the handler list and allows there to be none; it is
         * handed to SecurityApiInterceptor as it is.
         */
        private final ObjectProvider<List<SecurityApiHandler>> providers;

        public WebMvcConfig(WJeeProperties properties, ObjectProvider<List<SecurityApiHandler>> providers) {
            this.properties = properties;
            this.providers = providers;
        }

        /**
         * Wraps GET requests in a GetRequestWrapper, whose parameters SecurityApiInterceptor
         * replaces with the decrypted ones. Ordered last, so it is the wrapper nearest the
         * servlet.
         */
        @Bean
        public FilterRegistrationBean<Filter> getGetRequestFilter() {
            FilterRegistrationBean<Filter> filterRegistrationBean = new FilterRegistrationBean<>();
            filterRegistrationBean.setFilter((request, response, chain) -> {
                // The instanceof test comes first, so the cast is made only on HTTP requests;
                // non-HTTP requests and every method other than GET pass through unwrapped.
                boolean isGet = request instanceof HttpServletRequest && HttpMethodEnum.GET.isMatch(((HttpServletRequest) request).getMethod());
                // A new wrapper per request, copying that request's parameters at this point in
                // the chain.
                chain.doFilter(isGet ? new GetRequestWrapper((HttpServletRequest) request) : request, response);
            });
            // Applies to every path.
            filterRegistrationBean.addUrlPatterns("/*");
            filterRegistrationBean.setName("getRequestFilter");
            filterRegistrationBean.setOrder(Ordered.LOWEST_PRECEDENCE);
            return filterRegistrationBean;
        }

        @Override
        public void addInterceptors(@NonNull InterceptorRegistry registry) {
            // Each interceptor's position comes from its own getOrder value, not from the order in
            // which it is added here.
            AccessInterceptor accessInterceptor = new AccessInterceptor(properties);
            registry.addInterceptor(accessInterceptor).order(accessInterceptor.getOrder());
            SecurityApiInterceptor securityApiInterceptor = new SecurityApiInterceptor(providers);
            registry.addInterceptor(securityApiInterceptor).order(securityApiInterceptor.getOrder());
        }

        /**
         * CORS for every path from wjee.cors.*, when wjee.cors.enabled is true.
         */
        @Override
        public void addCorsMappings(@NonNull CorsRegistry registry) {
            WJeeProperties.CorsConfig cors = properties.getCors();
            // With CORS off, the method returns before any mapping is added.
            if (!cors.isEnabled()) {
                return;
            }
            // The configured lists are turned into arrays for the registry. allowCredentials is
            // true only for Boolean.TRUE, so a null setting counts as false.
            registry.addMapping("/**")
                    .allowedOrigins(cors.getAllowOrigins().toArray(new String[0]))
                    .allowedMethods(cors.getAllowMethods().toArray(new String[0]))
                    .allowedHeaders(cors.getAllowHeaders().toArray(new String[0]))
                    .exposedHeaders(cors.getExposeHeaders().toArray(new String[0]))
                    .allowCredentials(Boolean.TRUE.equals(cors.getAllowCredentials()))
                    .maxAge(cors.getMaxAge());
        }
    }
}
