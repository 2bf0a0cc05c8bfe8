/*
 * Registers a JWTTokenProvider when the jjwt Jwts class is on the classpath and the application
 * has not defined its own. Its secret and access and refresh lifetimes come from the jwt section
 * of WJeeProperties. A blank secret is replaced by a random one at startup.
 */
package cn.melnorio.boot.security.jwt;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.boot.security.overrides.JWTTokenProvider;
import cn.melnorio.commons.lang.StringUtils;

import io.jsonwebtoken.Jwts;

import java.security.SecureRandom;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(WJeeProperties.class)
@ConditionalOnClass(Jwts.class)
public class SecurityJwtConfiguration {

    /**
     * Skipped when the application defines its own JWTTokenProvider.
     */
    @Bean
    @ConditionalOnMissingBean(JWTTokenProvider.class)
    public JWTTokenProvider getJwtBuilder(WJeeProperties properties) {
        JwtProperties jwt = properties.getJwt();
        long refreshTokenValidityInSeconds = jwt.getRefreshTokenValidityInSeconds();
        long tokenValidityInSeconds = jwt.getTokenValidityInSeconds();
        String secretKey = jwt.getSecretKey();
        // A generated key lives only in this process, so tokens signed before a restart, or by
        // another instance, will not validate.
        if (StringUtils.isBlank(secretKey)) {
            secretKey = randomSecretKey();
        }
        return new JWTTokenProvider(secretKey, tokenValidityInSeconds, refreshTokenValidityInSeconds);
    }

    private static String randomSecretKey() {
        // 64 random bytes become 128 lowercase hex characters.
        byte[] bytes = new byte[64];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte is written as its high nibble then its low nibble. The 0xF mask keeps
            // negative bytes in range: for b = -1, b >> 4 is -1 and masking gives 15, so the
            // output is "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
