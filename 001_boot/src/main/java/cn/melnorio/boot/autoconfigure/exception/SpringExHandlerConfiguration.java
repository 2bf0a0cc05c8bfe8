/*
 * Registers the two exception advices as beans when RequestBodyAdvice is on the classpath, each
 * only if the context holds no bean of that advice type yet.
 */
package cn.melnorio.boot.autoconfigure.exception;

import javax.servlet.Servlet;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

@Configuration
@ConditionalOnClass(RequestBodyAdvice.class)
public class SpringExHandlerConfiguration {

    public static class ExceptionHandlerConfiguration {
        @Bean
        @ConditionalOnMissingBean({BasicExceptionHandler.class})
        public BasicExceptionHandler basicExceptionAdvice() {
            return new BasicExceptionHandler();
        }
    }

    /**
     * MvcExceptionHandler is added only where the Servlet API class is present;
     * BasicExceptionHandler has no such check.
     */
    @ConditionalOnClass({Servlet.class})
    public static class MvcExceptionHandlerConfiguration {
        @Bean
        @ConditionalOnMissingBean({MvcExceptionHandler.class})
        public MvcExceptionHandler mvcExceptionAdvice() {
            return new MvcExceptionHandler();
        }
    }
}
