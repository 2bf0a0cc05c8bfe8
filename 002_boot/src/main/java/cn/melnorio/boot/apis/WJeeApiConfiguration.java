/*
 * Spring configuration that wires three sets of API beans from WJeeProperties. It builds the
 * default security and sign handlers from the apis settings, and advices that collect every
 * handler bean of each kind and index it by its group() class. It also registers the servlet
 * filter registration for AccessFilter. Each default handler has a fixed bean name and is skipped
 * when a bean of that name already exists, so an application can replace it. A handler declared
 * under any other name is added next to the default, and the advice picks it up as well.
 */
package cn.melnorio.boot.apis;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.boot.apis.access.AccessFilter;
import cn.melnorio.boot.apis.crypto.SecurityApiAdvice;
import cn.melnorio.boot.apis.crypto.SecurityApiHandler;
import cn.melnorio.boot.apis.crypto.SecurityApiHandlerImpl;
import cn.melnorio.boot.apis.sign.SignApiAdvice;
import cn.melnorio.boot.apis.sign.SignApiHandler;
import cn.melnorio.boot.apis.sign.SignApiHandlerImpl;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.exception.Asserts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WJeeApiConfiguration {

    //接口数据加解密配置
    @Configuration
    @EnableConfigurationProperties(WJeeProperties.class)
    public static class SecurityApisConfig {

        private static final String DEFAULT_SECURITY_API_HANDLER = "defaultSecurityApiHandler";

        /**
         * The condition checks the bean name rather than the type, so only a bean named
         * defaultSecurityApiHandler displaces this one.
         */
        @Bean(name = DEFAULT_SECURITY_API_HANDLER)
        @ConditionalOnMissingBean(name = DEFAULT_SECURITY_API_HANDLER)
        public SecurityApiHandler getDefaultSecurityApiHandler(WJeeProperties properties) {

            // Only the MD5 secret, our private key and the third-party public key reach the
            // handler; the configured selfPublicKey is not passed on.
            WJeeApiProperties.SecurityApiConfig securityApi = properties.getApis().getSecurity();
            String md5Secret = securityApi.getMd5Secret();
            String selfPrivateKey = securityApi.getSelfPrivateKey();
            String thirdPublicKey = securityApi.getThirdPublicKey();
            return new SecurityApiHandlerImpl(md5Secret, selfPrivateKey, thirdPublicKey);
        }

        @Bean
        @ConditionalOnMissingBean(SecurityApiAdvice.class)
        public SecurityApiAdvice getSecurityBodyAdvice(ObjectProvider<List<SecurityApiHandler>> providers) {

            // The empty-list fallback covers getIfAvailable returning null. Handlers are keyed by
            // their group() class: handlers returning A.class, A.class and B.class give {A: [h1,
            // h2], B: [h3]}. A null group() would break the collector, since groupingBy rejects
            // null keys.
            Map<Class<?>, List<SecurityApiHandler>> handlersMap = Optional.ofNullable(providers.getIfAvailable())
                    .orElse(new ArrayList<>())
                    .stream()
                    .collect(Collectors.groupingBy(SecurityApiHandler::group));
            // An empty map is rejected here, so the advice is never built without handlers.
            Asserts.isTrue(MapUtils.isNotEmpty(handlersMap), "SecurityApiHandler required");
            return new SecurityApiAdvice(handlersMap);
        }

    }

    //加签安全配置
    @Configuration
    @EnableConfigurationProperties(WJeeProperties.class)
    public static class SignApisConfig {

        private static final String DEFAULT_SIGN_API_HANDLER = "defaultSignApiHandler";

        /**
         * Replaced in the same way as the security default, by defining a bean under this exact
         * name.
         */
        @Bean(name = DEFAULT_SIGN_API_HANDLER)
        @ConditionalOnMissingBean(name = DEFAULT_SIGN_API_HANDLER)
        public SignApiHandler getDefaultSignApiHandler(WJeeProperties properties) {
            WJeeApiProperties.SignApiConfig sign = properties.getApis().getSign();
            // getAllKeySecretMap builds a new map on each call, so later edits to the sign
            // settings do not change the map passed here.
            ConcurrentMap<String, String> allKeySecretMap = sign.getAllKeySecretMap();

            return new SignApiHandlerImpl(allKeySecretMap);
        }

        @Bean
        @ConditionalOnMissingBean(SignApiAdvice.class)
        public SignApiAdvice getSignApiAdvice(ObjectProvider<List<SignApiHandler>> providers) {

            // Same grouping and empty-list fallback as the security advice, keyed by
            // SignApiHandler.group().
            Map<Class<?>, List<SignApiHandler>> handlersMap = Optional.ofNullable(providers.getIfAvailable())
                    .orElse(new ArrayList<>())
                    .stream()
                    .collect(Collectors.groupingBy(SignApiHandler::group));
            Asserts.isTrue(MapUtils.isNotEmpty(handlersMap), "SignApiHandler required");
            return new SignApiAdvice(handlersMap);
        }
    }

    //访问控制
    @Configuration
    @EnableConfigurationProperties(WJeeProperties.class)
    public static class ApisAccessConfig {

        /**
         * Registered with no condition, so this filter is always added to the servlet chain.
         */
        @Bean
        public FilterRegistrationBean<AccessFilter> getAccessFilter(WJeeProperties properties) {
            FilterRegistrationBean<AccessFilter> filterRegistrationBean = new FilterRegistrationBean<>();
            filterRegistrationBean.setFilter(new AccessFilter(properties));
            filterRegistrationBean.addUrlPatterns("/*");
            // A value this close to Integer.MIN_VALUE runs the filter ahead of nearly all others.
            // Only filters ordered from MIN_VALUE to MIN_VALUE+99 run before it.
            filterRegistrationBean.setOrder(Integer.MIN_VALUE + 100);
            return filterRegistrationBean;
        }

    }

}
