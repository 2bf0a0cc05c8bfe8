package cn.melnorio.boot.security.jwt;

import lombok.Data;

/**
 * Defaults are 259200 s (3 days) for access tokens and 604800 s (7 days) for refresh tokens.
 */
@Data
public class JwtProperties {
    /**
     * 密钥
     */
    private String secretKey;
    /**
     * 令牌失效时间 (单位：秒)       3天
     */
    private long tokenValidityInSeconds = 3 * 24 * 60 * 60L;
    /**
     * 刷新令牌失效时间 (单位：秒)   7天
     */
    private long refreshTokenValidityInSeconds = 7 * 24 * 60 * 60L;
}
