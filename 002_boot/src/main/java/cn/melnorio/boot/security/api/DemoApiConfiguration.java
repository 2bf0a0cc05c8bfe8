/*
 * Registers a SecurityBodyAdvice bean backed by a SecuritySignApiHandler built from three demo
 * properties: the MD5 secret, this service's private key and the peer's public key. Each property
 * becomes an empty string when unset.
 */
package cn.melnorio.boot.security.api;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DemoApiConfiguration {

    @Value("${wjee.security.api.demo.md5-secret:}")
    private String demoMd5Secret;
    @Value("${wjee.security.api.demo.self-private-key:}")
    private String demoSelfPrivateKey;
    @Value("${wjee.security.api.demo.third-public-key:}")
    private String demoThirdPublicKey;

    @Bean
    public SecurityBodyAdvice getSecurityBodyAdvice() {
        return new SecurityBodyAdvice(new SecuritySignApiHandler(demoMd5Secret, demoSelfPrivateKey, demoThirdPublicKey));
    }

}
