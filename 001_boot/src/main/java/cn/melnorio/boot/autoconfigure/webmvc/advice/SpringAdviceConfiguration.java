/*
 * Registers the body advices as beans in two groups, each switched on by its own property.
 * wjee.security.api.enabled=true brings in the exception advice, the decrypting request advice,
 * the encrypting response advice and a DefaultRestSecurityCustomizer.
 * wjee.web-context.trace-mvc-log=true brings in the request and response logging advices. Every
 * bean is conditional on a missing bean of its type, so an application can replace any one of them
 * by declaring its own.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 定制基础的请求和响应体过滤器
 */
@Configuration
public class SpringAdviceConfiguration {

    /**
     * 在存在 security api 的配置时才生效，及其加解密
     */
    @ConditionalOnProperty(prefix = "wjee.security.api", name = "enabled", havingValue = "true")
    public static class RestSecurityBodyAdviceConfiguration {

        @Bean
        @ConditionalOnMissingBean(RestSecurityExceptionAdvice.class)
        public RestSecurityExceptionAdvice getRestSecurityExceptionAdvice() {
            return new RestSecurityExceptionAdvice();
        }

        /**
         * The request and response advices get the api section of WJeeProperties and a lazy
         * provider of the customizer list, and both advices call only the first customizer in that
         * list.
         */
        @Bean
        @ConditionalOnMissingBean(RestSecurityRequestBodyAdvice.class)
        public RestSecurityRequestBodyAdvice getRestSecurityRequestBodyAdvice(WJeeProperties properties,
                                                                              ObjectProvider<List<RestSecurityCustomizer>> adviceCustomizers) {
            return new RestSecurityRequestBodyAdvice(properties.getSecurity().getApi(), adviceCustomizers);
        }

        @Bean
        @ConditionalOnMissingBean(RestSecurityResponseBodyAdvice.class)
        public RestSecurityResponseBodyAdvice getRestSecurityResponseBodyAdvice(WJeeProperties properties,
                                                                                ObjectProvider<List<RestSecurityCustomizer>> adviceCustomizers) {
            return new RestSecurityResponseBodyAdvice(properties.getSecurity().getApi(), adviceCustomizers);
        }

        /**
         * REST Security api 的默认处理器
         */
        @Bean
        @ConditionalOnMissingBean(DefaultRestSecurityCustomizer.class)
        public DefaultRestSecurityCustomizer getRestSecurityDefaultCustomizer() {
            // Only a bean of type DefaultRestSecurityCustomizer suppresses this default. An
            // application customizer of another type therefore sits in the list beside it, and
            // whichever comes first decides what the advices call.
            return new DefaultRestSecurityCustomizer();
        }

    }

    /**
     * 调试请求响应的日志信息
     */
    @ConditionalOnProperty(prefix = "wjee.web-context", name = "trace-mvc-log", havingValue = "true")
    public static class RestLoggingBodyAdviceConfiguration {

        @Bean
        @ConditionalOnMissingBean(RestLoggingRequestBodyAdvice.class)
        public RestLoggingRequestBodyAdvice getRestLoggingRequestBodyAdvice() {
            return new RestLoggingRequestBodyAdvice();
        }

        @Bean
        @ConditionalOnMissingBean(RestLoggingResponseBodyAdvice.class)
        public RestLoggingResponseBodyAdvice getRestLoggingResponseBodyAdvice() {
            return new RestLoggingResponseBodyAdvice();
        }
    }
}
