/*
 * Implements SecurityApiHandler by verifying and unpacking signed request envelopes, signing
 * response envelopes and checking JWT issuers. The request step stores version and appId as
 * attributes of the current servlet request, and the response step of the same request reads them
 * back through SpringUtils.
 */
package cn.melnorio.boot.security.sapi;

import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.domain.ApiBody;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.TokenTypeEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.extra.crypto.JwtBuilder;
import cn.melnorio.commons.extra.crypto.SignUtils;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.extra.spring.SpringUtils;
import cn.melnorio.commons.lang.RandomUtils;
import cn.melnorio.commons.lang.StringUtils;

import io.jsonwebtoken.Claims;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import org.springframework.core.Ordered;

/**
 * 签名验证、加密及Token校验处理器
 */
@RequiredArgsConstructor
public class SecurityApiHandlerImpl implements SecurityApiHandler {

    /**
     * Set from SecurityApiProperties; request verification uses the private key, and response
     * signing uses the third-party public key.
     */
    private final String md5Secret;

    private final String selfPrivateKey;

    private final String thirdPublicKey;

    @Override
    public String handleRequest(final String rawReqJson) throws Exception {
        // A blank body, or one that parses to an empty map, is rejected with the 400 status
        // exception.
        if (StringUtils.isBlank(rawReqJson)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        final Map<String, String> rawBodyMap = JacksonUtils.convertMap(rawReqJson);
        if (MapUtils.isEmpty(rawBodyMap)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        final ApiBody apiBody = new ApiBody();
        apiBody.setVersion(MapUtils.getValue(rawBodyMap, "version"));
        apiBody.setAppId(MapUtils.getValue(rawBodyMap, "appId"));
        apiBody.setNonStr(MapUtils.getValue(rawBodyMap, "nonStr"));
        apiBody.setTimestamp(MapUtils.getValue(rawBodyMap, "timestamp"));
        apiBody.setBizData(MapUtils.getValue(rawBodyMap, "bizData"));
        apiBody.setSign(MapUtils.getValue(rawBodyMap, "sign"));
        apiBody.setSecretKey(MapUtils.getValue(rawBodyMap, "secretKey"));
        //签名验证
        final String rawBodyJson = SignUtils.verifySecuritySign(apiBody, md5Secret, selfPrivateKey);
        final HttpServletRequest request = SpringUtils.getRequest();
        // Saved so that handleResponse can echo the caller's version and appId.
        request.setAttribute("version", apiBody.getVersion());
        request.setAttribute("appId", apiBody.getAppId());
        return rawBodyJson;
    }

    @Override
    public String handleResponse(final String rawRepJson) throws Exception {
        final ApiBody apiBody = new ApiBody();
        final HttpServletRequest request = SpringUtils.getRequest();
        final Object version = request.getAttribute("version");
        final Object appId = request.getAttribute("appId");
        //保证每次返回值的时间戳都是最新的
        apiBody.setVersion((version instanceof String) ? (String) version : "1.0");
        apiBody.setAppId((appId instanceof String) ? (String) appId : "wjee");
        // A new nonce and the current timestamp are set on every response.
        apiBody.setNonStr(RandomUtils.getUUID());
        apiBody.setTimestamp(System.currentTimeMillis() + "");
        apiBody.setBizData(rawRepJson);
        return SignUtils.securitySign(apiBody, md5Secret, thirdPublicKey);
    }

    @Override
    public boolean handleVerifyToken(final String token) {
        // Looked up on each call; a missing JwtBuilder bean fails the assertion.
        JwtBuilder jwtTokenProvider = SpringUtils.getBean(JwtBuilder.class);
        Asserts.notNull(jwtTokenProvider, "Token验证器缺失");
        final Claims claims = jwtTokenProvider.validate(token, TokenTypeEnum.ACCESS_TOKEN);
        // Claims that fail validation end in a 401 status exception rather than a false result.
        if (claims == null) {
            throw ApiStatusEnum.FAILURE_401.toEx();
        }
        // The token passes when iss is "*" or equals spring.application.name ignoring case: app
        // name "orders" with iss "ORDERS" passes, and with no app name set only "*" passes.
        String appName = SpringUtils.getProperty("spring.application.name");
        final String iss = MapUtils.getValue(claims, "iss");
        return StringUtils.equals(iss, "*") || (StringUtils.isNotBlank(appName) && (appName.equalsIgnoreCase(iss)));
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }
}
