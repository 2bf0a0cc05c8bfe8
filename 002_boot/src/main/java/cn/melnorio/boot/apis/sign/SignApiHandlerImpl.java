/*
 * Handles a signed JSON envelope and JWT access tokens for the request-body advice. sign parses
 * the body into a map and looks up the secret for its appId. It copies the envelope fields into an
 * ApiBody for signature checking, stores version and appId as request attributes, and returns the
 * bizData string as the new body. token validates an access token through the JwtBuilder bean and
 * accepts it when its issuer is "*" or matches the application name.
 */
package cn.melnorio.boot.apis.sign;

import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.domain.ApiBody;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.TokenTypeEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.extra.crypto.JwtBuilder;
import cn.melnorio.commons.extra.crypto.SignUtils;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.extra.spring.SpringUtils;
import cn.melnorio.commons.lang.StringUtils;

import io.jsonwebtoken.Claims;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 数据签名
 */
public class SignApiHandlerImpl implements SignApiHandler {

    /**
     * Maps appId to its signing secret; an appId with no entry or a blank secret is rejected.
     */
    private final ConcurrentMap<String, String> keySecretsMap;

    @Override
    public String sign(String rawReqJson) {
        if (StringUtils.isBlank(rawReqJson)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        Map<String, String> rawBodyMap = JacksonUtils.convertMap(rawReqJson);
        if (MapUtils.isEmpty(rawBodyMap)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        String appId = MapUtils.getValue(rawBodyMap, "appId");
        if (StringUtils.isBlank(appId)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        // Unknown appIds fall back to "" so they hit the same FAILURE_400 as a blank secret.
        String md5Secret = keySecretsMap.getOrDefault(appId, "");
        if (StringUtils.isBlank(md5Secret)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        ApiBody apiBody = new ApiBody();
        apiBody.setVersion(MapUtils.getValue(rawBodyMap, "version"));
        apiBody.setAppId(MapUtils.getValue(rawBodyMap, "appId"));
        apiBody.setNonStr(MapUtils.getValue(rawBodyMap, "nonStr"));
        apiBody.setTimestamp(MapUtils.getValue(rawBodyMap, "timestamp"));
        apiBody.setBizData(MapUtils.getValue(rawBodyMap, "bizData"));
        apiBody.setSign(MapUtils.getValue(rawBodyMap, "sign"));
        // The sign field is checked against the other envelope fields using this app's secret; a
        // mismatch is FAILURE_SIGN rather than FAILURE_400.
        if (!SignUtils.verifySign(apiBody, md5Secret)) {
            throw ApiStatusEnum.FAILURE_SIGN.toEx();
        }
        HttpServletRequest request = SpringUtils.getRequest();
        // Exposes the verified version and appId to later request processing, since they are
        // stripped from the body returned below.
        request.setAttribute("version", apiBody.getVersion());
        request.setAttribute("appId", apiBody.getAppId());
        return apiBody.getBizData();
    }

    @Override
    public boolean token(String token) {
        JwtBuilder jwtTokenProvider = SpringUtils.getBean(JwtBuilder.class);
        Asserts.notNull(jwtTokenProvider, "Token验证器缺失");
        Claims claims = jwtTokenProvider.validate(token, TokenTypeEnum.ACCESS_TOKEN);
        if (claims == null) {
            throw ApiStatusEnum.FAILURE_401.toEx();
        }
        String appName = SpringUtils.getProperty("spring.application.name");
        String iss = MapUtils.getValue(claims, "iss");
        // A "*" issuer accepts any application. Otherwise a case-insensitive match is needed, so
        // app "orders" accepts iss "ORDERS", and a blank application name accepts only "*".
        return StringUtils.equals(iss, "*") || (StringUtils.isNotBlank(appName) && appName.equalsIgnoreCase(iss));
    }

    @Override
    public int getOrder() {
        // Lowest precedence, so any other handler in the same group with a smaller order value is
        // chosen ahead of this one.
        return Integer.MAX_VALUE;
    }

    public SignApiHandlerImpl(final ConcurrentMap<String, String> keySecretsMap) {
        this.keySecretsMap = keySecretsMap;
    }
}
