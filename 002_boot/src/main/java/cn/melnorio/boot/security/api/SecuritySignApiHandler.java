/*
 * Implements the handler with signed envelopes. Incoming bodies carry version, appId, nonce,
 * timestamp, business data, signature and secret key fields, which ApiSignUtils verifies and
 * unwraps using the MD5 secret and this service's private key. The request's version and appId are
 * stored as request attributes, so the response envelope built later in the same request echoes
 * them and is signed with the peer's public key. Token checks validate a JWT access token and
 * accept it only for a matching issuer.
 */
package cn.melnorio.boot.security.api;

import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.boot.security.overrides.JWTTokenProvider;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.crypto.ApiSignUtils;
import cn.melnorio.commons.domain.ApiBody;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.TokenTypeEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.lang.JacksonUtils;
import cn.melnorio.commons.lang.RandomUtils;
import cn.melnorio.commons.lang.StringUtils;

import io.jsonwebtoken.Claims;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 签名认证处理器
 **/
public class SecuritySignApiHandler implements SecurityApiHandler {

    private final String md5Secret;
    private final String selfPrivateKey;
    private final String thirdPublicKey;

    @Override
    public String handleRequest(String rawReqJson) throws Exception {
        // Blank or non-object bodies, such as an empty string or {}, are rejected with the 400
        // status exception before any signature work.
        if (StringUtils.isBlank(rawReqJson)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        Map<String, String> rawBodyMap = JacksonUtils.convertMap(rawReqJson);
        if (MapUtils.isEmpty(rawBodyMap)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        ApiBody apiBody = new ApiBody();
        apiBody.setVersion(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.version.name()));
        apiBody.setAppId(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.appId.name()));
        apiBody.setNonStr(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.nonStr.name()));
        apiBody.setTimestamp(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.timestamp.name()));
        apiBody.setBizData(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.bizData.name()));
        apiBody.setSign(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.sign.name()));
        apiBody.setSecretKey(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.secretKey.name()));
        // Returns the verified inner business JSON, which becomes the request body the controller
        // reads.
        String rawBodyJson = ApiSignUtils.verifySecuritySign(apiBody, md5Secret, selfPrivateKey);
        final HttpServletRequest request = SpringUtils.getRequest();
        // handleResponse reads these two attributes back to fill its own envelope.
        request.setAttribute(ApiBody.ApiBodyFields.version.name(), apiBody.getVersion());
        request.setAttribute(ApiBody.ApiBodyFields.appId.name(), apiBody.getAppId());
        return rawBodyJson;
    }

    @Override
    public String handleResponse(String rawRepJson) throws Exception {
        ApiBody apiBody = new ApiBody();
        final HttpServletRequest request = SpringUtils.getRequest();
        Object version = request.getAttribute(ApiBody.ApiBodyFields.version.name());
        Object appId = request.getAttribute(ApiBody.ApiBodyFields.appId.name());
        // When no request envelope was read in this request, the version falls back to 1.0 and
        // appId to a fixed default.
        apiBody.setVersion(version instanceof String ? (String) version : "1.0");
        apiBody.setAppId(appId instanceof String ? (String) appId : "wjee");
        // A fresh UUID nonce and the current time in milliseconds make each response envelope
        // distinct.
        apiBody.setNonStr(RandomUtils.getUUID());
        apiBody.setTimestamp(System.currentTimeMillis() + "");
        apiBody.setBizData(rawRepJson);
        return ApiSignUtils.securitySign(apiBody, md5Secret, thirdPublicKey);
    }

    @Override
    public boolean handleVerifyToken(String token) {
        final JWTTokenProvider jwtTokenProvider = SpringUtils.getBean(JWTTokenProvider.class);
        Asserts.notNull(jwtTokenProvider, "Token验证器缺失");
        Claims claims = jwtTokenProvider.validate(token, TokenTypeEnum.ACCESS_TOKEN);
        // A token the provider cannot validate raises the 401 status exception rather than
        // returning false.
        if (claims == null) {
            throw ApiStatusEnum.FAILURE_401.toEx();
        }
        String appName = SpringUtils.getProperty("spring.application.name");
        String iss = MapUtils.getValue(claims, Claims.ISSUER);
        // Issuer * accepts any application. Otherwise the issuer must equal
        // spring.application.name ignoring case, so order-svc matches ORDER-SVC, and a blank
        // application name rejects the token.
        return StringUtils.equals(iss, "*") || (StringUtils.isNotBlank(appName) && appName.equalsIgnoreCase(iss));
    }

    @Override
    public int getOrder() {
        // Integer.MAX_VALUE is the lowest precedence under Spring's Ordered convention.
        return Integer.MAX_VALUE;
    }

    public SecuritySignApiHandler(final String md5Secret, final String selfPrivateKey, final String thirdPublicKey) {
        this.md5Secret = md5Secret;
        this.selfPrivateKey = selfPrivateKey;
        this.thirdPublicKey = thirdPublicKey;
    }
}
