/*
 * Registers the request and response body advices, the exception advice and the default
 * customizer, but only when wjee.security.api.enabled is the string "true". Both body advices
 * receive the security.api section of WJeeProperties and the same customizer list provider.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "wjee.security.api.enabled", havingValue = "true")
public class SpringMvcApiSecurityConfiguration {

    @Bean
    public RequestResponseExceptionAdvice getExceptionAdvice() {
        return new RequestResponseExceptionAdvice();
    }

    @Bean
    public DefaultRequestBodyAdvice getRequestBodyDecryptAdvice(WJeeProperties properties, ObjectProvider<List<BodyAdviceCustomizer>> adviceCustomizers) {
        return new DefaultRequestBodyAdvice(properties.getSecurity().getApi(), adviceCustomizers);
    }

    @Bean
    public DefaultResponseBodyAdvice getResponseBodyEncryptAdvice(WJeeProperties properties, ObjectProvider<List<BodyAdviceCustomizer>> adviceCustomizers) {
        return new DefaultResponseBodyAdvice(properties.getSecurity().getApi(), adviceCustomizers);
    }

    @Bean
    public DefaultBodyAdviceCustomizer getDefaultBodyAdviceCustomizer() {
        // Registered unconditionally in this configuration, so the request advice's non-empty
        // customizer check passes even when no other customizer is defined.
        return new DefaultBodyAdviceCustomizer();
    }

}
