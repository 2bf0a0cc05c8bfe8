/*
 * Registers the security beans in two nested configurations that both bind WJeeProperties. The
 * first creates an RSA handler from the security RSA API map and a signing handler from the sign
 * API map, plus a handler adapter and a SecurityApiAdvice that takes the handler list. The second
 * registers AccessFilter for every URL near the front of the servlet filter chain. The outer class
 * only logs when it initializes.
 */
package cn.melnorio.boot.security;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.boot.security.access.AccessFilter;
import cn.melnorio.boot.security.crypto.aspect.SecurityApiAdvice;
import cn.melnorio.boot.security.crypto.config.RsaHandlerConfig;
import cn.melnorio.boot.security.crypto.handler.SecurityApiHandler;
import cn.melnorio.boot.security.crypto.handler.SecurityApiHandlerAdapter;
import cn.melnorio.boot.security.crypto.handler.impl.SimpleRsaApiHandlerImpl;
import cn.melnorio.boot.security.crypto.handler.impl.SimpleSignApiHandlerHandlerImpl;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WJeeSecurityConfiguration implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(WJeeSecurityConfiguration.class);

    @Override
    public void afterPropertiesSet() {
        // Runs once after the outer configuration bean is created; it sets no state.
        log.info("init security config ...");
    }

    @Configuration
    @EnableConfigurationProperties(WJeeProperties.class)
    public static class SecurityApisConfig {

        /**
         * Skipped when the context already holds a SimpleRsaApiHandlerImpl, so an application can
         * supply its own.
         */
        @Bean
        @ConditionalOnMissingBean(SimpleRsaApiHandlerImpl.class)
        public SimpleRsaApiHandlerImpl getSimpleRsaApiHandlerImpl(final WJeeProperties properties) {
            // The RSA configuration map from security properties is handed to the handler as
            // bound.
            Map<String, RsaHandlerConfig> rasConfigs = properties.getSecurity().getRsaApis();
            return new SimpleRsaApiHandlerImpl(rasConfigs);
        }

        @Bean
        @ConditionalOnMissingBean(SimpleSignApiHandlerHandlerImpl.class)
        public SimpleSignApiHandlerHandlerImpl getSimpleSignApiHandlerImpl(final WJeeProperties properties) {
            // The sign API map of strings from security properties is handed to the handler as
            // bound.
            Map<String, String> signConfigs = properties.getSecurity().getSignApis();
            return new SimpleSignApiHandlerHandlerImpl(signConfigs);
        }

        /**
         * The handler of a bare @SecurityApi (group Annotation): the body as sent, the token checked.
         */
        @Bean
        public SecurityApiHandlerAdapter getSecurityApiHandlerAdapter() {
            // Unlike the two handlers above, this bean has no missing-bean condition and is always
            // registered.
            return new SecurityApiHandlerAdapter();
        }

        @Bean
        @ConditionalOnMissingBean(SecurityApiAdvice.class)
        public SecurityApiAdvice getSecurityBodyAdvice(final ObjectProvider<List<SecurityApiHandler>> providers) {
            return new SecurityApiAdvice(providers);
        }
    }

    @Configuration
    @EnableConfigurationProperties(WJeeProperties.class)
    public static class ApisAccessConfig {

        @Bean
        public FilterRegistrationBean<AccessFilter> getAccessFilter(WJeeProperties properties) {
            FilterRegistrationBean<AccessFilter> filterRegistrationBean = new FilterRegistrationBean<>();
            filterRegistrationBean.setFilter(new AccessFilter(properties));
            filterRegistrationBean.addUrlPatterns("/*");
            filterRegistrationBean.setName("accessFilter");
            // Lower order values run earlier. Integer.MIN_VALUE + 100 puts AccessFilter ahead of
            // every filter with a larger order value, such as one at the default order.
            filterRegistrationBean.setOrder(Integer.MIN_VALUE + 100);
            return filterRegistrationBean;
        }
    }
}
