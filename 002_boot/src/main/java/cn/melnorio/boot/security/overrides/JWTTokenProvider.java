/*
 * Issues and checks HS512-signed JWTs with one shared secret key. createToken puts the user id in
 * the subject, the client IP in the audience, the issuer, the issue and expiry times, a TokenType
 * claim and any extra claims. validate parses a token with the same key and returns its claims
 * only when the requested token type matches. Token lifetimes come from two second counts fixed at
 * construction.
 */
package cn.melnorio.boot.security.overrides;

import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.domain.JwtUserClaim;
import cn.melnorio.commons.enums.TokenTypeEnum;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.lang.StringUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class JWTTokenProvider {

    private final String secretKey;
    private final long tokenValidityInSeconds;
    private final long refreshTokenValidityInSeconds;

    /**
     * A non-null custom validity replaces the default for non-refresh tokens. Refresh tokens
     * always use refreshTokenValidityInSeconds.
     */
    public String createToken(JwtUserClaim jwtUserClaim, Long customTokenValidityInSeconds) {
        if (jwtUserClaim == null || StringUtils.isBlank(jwtUserClaim.getUserId())) {
            // A missing claim object or a blank user id stops token creation, because the user id
            // becomes the subject.
            throw new RuntimeException("用户信息缺失");
        }
        Date current = new Date();

        // Holds a number of seconds; it is turned into milliseconds only when validity is
        // computed.
        long validMills = customTokenValidityInSeconds == null ? this.tokenValidityInSeconds : customTokenValidityInSeconds;
        if (jwtUserClaim.getTokenType() == TokenTypeEnum.REFRESH_TOKEN) {
            validMills = this.refreshTokenValidityInSeconds;
        }
        // The issuer is chosen in this order: the claim's own iss, then the
        // spring.application.name property, then "wjee".
        String iss = jwtUserClaim.getIss();
        if (StringUtils.isBlank(iss)) {
            iss = SpringUtils.getProperty("spring.application.name");
        }
        if (StringUtils.isBlank(iss)) {
            iss = "wjee";
        }

        String clientIp = jwtUserClaim.getClientIp();
        if (StringUtils.isBlank(clientIp)) {
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = servletRequestAttributes != null ? servletRequestAttributes.getRequest() : null;
            clientIp = request != null ? WebUtils.getRequestIp(request) : "";
        }
        if (StringUtils.isBlank(clientIp)) {
            clientIp = "127.0.0.1";
        }

        String userId = jwtUserClaim.getUserId();
        // For example, 3600 seconds gives an expiry of now plus 3,600,000 ms.
        Date validity = new Date(current.getTime() + validMills * 1000);

        // The extra claim map is added last, so a key in it such as "sub" or "TokenType" replaces
        // the value set before it.
        return Jwts.builder()
                .setSubject(userId)
                .setAudience(clientIp)
                .setIssuer(iss)
                .setIssuedAt(current)
                .setExpiration(validity)
                .claim("TokenType", jwtUserClaim.getTokenType())
                .addClaims(jwtUserClaim.getExtClaimMap())
                .signWith(SignatureAlgorithm.HS512, this.secretKey)
                .compact();

    }

    public String createToken(JwtUserClaim jwtUserClaim) {
        return this.createToken(jwtUserClaim, null);
    }

    /**
     * Every failure, whether a bad signature, a malformed token or an expired token, is caught and
     * returned as null. A null tokenTypeEnum also always yields null, so callers must name the
     * type they expect.
     */
    public Claims validate(String authToken, TokenTypeEnum tokenTypeEnum) {
        try {
            Jws<Claims> claimsJws = Jwts.parser().setSigningKey(secretKey).parseClaimsJws(authToken);
            Claims body = claimsJws.getBody();
            String tokenType = MapUtils.getValue(body, "TokenType");

            if (tokenTypeEnum != null) {
                if (tokenTypeEnum.match(tokenType)) {
                    return body;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public JWTTokenProvider(final String secretKey, final long tokenValidityInSeconds, final long refreshTokenValidityInSeconds) {
        this.secretKey = secretKey;
        this.tokenValidityInSeconds = tokenValidityInSeconds;
        this.refreshTokenValidityInSeconds = refreshTokenValidityInSeconds;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public long getTokenValidityInSeconds() {
        return tokenValidityInSeconds;
    }

    public long getRefreshTokenValidityInSeconds() {
        return refreshTokenValidityInSeconds;
    }
}
