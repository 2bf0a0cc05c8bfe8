/*
 * Builds a SecurityBodyAdvice around a SecuritySignApiHandler from three wjee.security.api.demo
 * properties. Each property defaults to an empty string when unset.
 */
package cn.melnorio.boot.autoconfigure.security.api;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

public class DemoApiConfiguration {

    @Value("${wjee.security.api.demo.md5-secret:}")
    private String demoMd5Secret;
    @Value("${wjee.security.api.demo.self-private-key:}")
    private String demoSelfPrivateKey;
    @Value("${wjee.security.api.demo.third-public-key:}")
    private String demoThirdPublicKey;

    @Bean
    public SecurityBodyAdvice getSecurityBodyAdvice() {
        // The arguments are passed in this order: MD5 secret, own private key, third-party public
        // key.
        return new SecurityBodyAdvice(new SecuritySignApiHandler(demoMd5Secret, demoSelfPrivateKey, demoThirdPublicKey));
    }
}
