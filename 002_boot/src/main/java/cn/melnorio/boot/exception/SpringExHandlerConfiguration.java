/*
 * Registers the two exception advices as beans when Spring MVC's RequestBodyAdvice is on the
 * classpath. Each bean is skipped if the application already defines a bean of that type, so
 * either advice can be replaced by the application's own.
 */
package cn.melnorio.boot.exception;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

@Configuration
@ConditionalOnClass(RequestBodyAdvice.class)
public class SpringExHandlerConfiguration {

    @Configuration
    public static class ExceptionHandlerConfiguration {

        @Bean
        @ConditionalOnMissingBean(CommExceptionHandler.class)
        public CommExceptionHandler basicExceptionAdvice() {
            return new CommExceptionHandler();
        }
    }

    /**
     * The MVC advice is added only in a servlet web application, whereas CommExceptionHandler
     * needs just the outer classpath condition.
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class MvcExceptionHandlerConfiguration {

        @Bean
        @ConditionalOnMissingBean(MvcExceptionHandler.class)
        public MvcExceptionHandler mvcExceptionAdvice() {
            return new MvcExceptionHandler();
        }
    }
}
