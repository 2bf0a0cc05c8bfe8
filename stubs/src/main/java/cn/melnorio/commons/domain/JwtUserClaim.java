/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.domain;

import cn.melnorio.commons.enums.TokenTypeEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * What a JWT is made from: subject (userId), token type, issuer, audience (clientIp) and extra
 * claims.
 */
public class JwtUserClaim {

    private String userId;
    private TokenTypeEnum tokenType = TokenTypeEnum.ACCESS_TOKEN;
    private String iss;
    private String clientIp;
    private Map<String, Object> extClaimMap = new HashMap<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public TokenTypeEnum getTokenType() {
        return tokenType;
    }

    public void setTokenType(TokenTypeEnum tokenType) {
        this.tokenType = tokenType;
    }

    public String getIss() {
        return iss;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public Map<String, Object> getExtClaimMap() {
        return extClaimMap;
    }

    public void setExtClaimMap(Map<String, Object> extClaimMap) {
        this.extClaimMap = extClaimMap;
    }
}
