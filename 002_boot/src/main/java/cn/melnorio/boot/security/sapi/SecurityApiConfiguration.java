/*
 * Wires the security API advice: a default handler built from the securityApi section of
 * WJeeProperties, and the advice that uses one handler.
 */
package cn.melnorio.boot.security.sapi;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.commons.exception.Asserts;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(WJeeProperties.class)
public class SecurityApiConfiguration {

    /**
     * Created only when no other SecurityApiHandler bean exists, passing the secret and both keys
     * straight into the implementation.
     */
    @Bean
    @ConditionalOnMissingBean(SecurityApiHandler.class)
    public SecurityApiHandler getDefaultSecurityApiHandler(WJeeProperties properties) {
        final SecurityApiProperties securityApi = properties.getSecurityApi();
        final String md5Secret = securityApi.getMd5Secret();
        final String selfPrivateKey = securityApi.getSelfPrivateKey();
        final String thirdPublicKey = securityApi.getThirdPublicKey();
        return new SecurityApiHandlerImpl(md5Secret, selfPrivateKey, thirdPublicKey);
    }

    @Bean
    public SecurityApiAdvice getSecurityBodyAdvice(ObjectProvider<List<SecurityApiHandler>> provider) {
        List<SecurityApiHandler> providers = provider.getIfAvailable();
        // Startup fails here when no handler is available; with several, only the first in the
        // list is used.
        Asserts.isTrue(providers != null && providers.size() > 0, "SecurityApiHandler required");
        return new SecurityApiAdvice(providers.get(0));
    }
}
