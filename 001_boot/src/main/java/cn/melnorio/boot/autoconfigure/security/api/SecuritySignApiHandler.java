/*
 * Unwraps signed API request envelopes and wraps responses in a new signed envelope. handleRequest
 * parses the request JSON into a flat map, builds an ApiBody, verifies it with ApiSignUtils using
 * md5Secret and selfPrivateKey, and stores version and appId as attributes on the current HTTP
 * request. handleResponse reads those attributes back from the same request, so it has to run
 * after handleRequest on that request or it falls back to defaults. handleVerifyToken validates an
 * access token through the JWTTokenProvider bean and checks its issuer against
 * spring.application.name.
 */
package cn.melnorio.boot.autoconfigure.security.api;

import cn.melnorio.boot.autoconfigure.security.overrides.JWTTokenProvider;
import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.commons.string.RandomUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.constants.enums.ApiStatusEnum;
import cn.melnorio.commons.constants.enums.TokenTypeEnum;
import cn.melnorio.commons.crypto.ApiSignUtils;
import cn.melnorio.commons.domain.ApiBody;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.lang.StringUtils;

import io.jsonwebtoken.Claims;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SecuritySignApiHandler implements SecurityApiHandler {

    private final String md5Secret;
    private final String selfPrivateKey;
    private final String thirdPublicKey;

    @Override
    public String handleRequest(String rawReqJson) throws Exception {
        // A blank body is rejected with a 400 before any parsing is attempted.
        if (StringUtils.isBlank(rawReqJson)) {
            throw ApiStatusEnum.FAILURE_400.toException();
        }

        Map<String, String> rawBodyMap = JacksonUtils.convertMap(rawReqJson);
        // Valid JSON that yields no fields also gets a 400, so an envelope like {} never reaches
        // signature verification.
        if (MapUtils.isEmpty(rawBodyMap)) {
            throw ApiStatusEnum.FAILURE_400.toException();
        }

        // 解除签名
        ApiBody apiBody = new ApiBody();
        apiBody.setVersion(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.version.name()));
        apiBody.setAppId(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.appId.name()));
        apiBody.setNonStr(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.nonStr.name()));
        apiBody.setTimestamp(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.timestamp.name()));
        apiBody.setBizData(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.bizData.name()));
        apiBody.setSign(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.sign.name()));
        apiBody.setSecretKey(MapUtils.getValue(rawBodyMap, ApiBody.ApiBodyFields.secretKey.name()));

        // The string returned by verification is the business JSON that callers see, and it is
        // what this method passes on.
        String rawBodyJson = ApiSignUtils.verifySecuritySign(apiBody, md5Secret, selfPrivateKey);

        // 将版本号和appId写入request attribute，后面响应的时候使用
        HttpServletRequest request = SpringContextUtils.getRequest();
        assert request != null;
        // Stored on the request so that handleResponse can echo the caller's version and appId in
        // the signed reply.
        request.setAttribute(ApiBody.ApiBodyFields.version.name(), apiBody.getVersion());
        request.setAttribute(ApiBody.ApiBodyFields.appId.name(), apiBody.getAppId());

        return rawBodyJson;
    }

    @Override
    public String handleResponse(String rawRepJson) throws Exception {
        ApiBody apiBody = new ApiBody();

        HttpServletRequest request = SpringContextUtils.getRequest();
        assert request != null;
        Object version = request.getAttribute(ApiBody.ApiBodyFields.version.name());
        Object appId = request.getAttribute(ApiBody.ApiBodyFields.appId.name());

        // The defaults "1.0" and "wjee" apply when the attribute is missing or not a String, for
        // example when handleRequest did not run for this request.
        apiBody.setVersion(version instanceof String ? (String) version : "1.0");
        apiBody.setAppId(appId instanceof String ? (String) appId : "wjee");
        // Each response gets a fresh nonce and the current epoch milliseconds, and it is signed
        // with thirdPublicKey instead of the private key used for requests.
        apiBody.setNonStr(RandomUtils.getUUID());
        apiBody.setTimestamp(System.currentTimeMillis() + "");
        apiBody.setBizData(rawRepJson);

        return ApiSignUtils.securitySign(apiBody, md5Secret, thirdPublicKey);
    }

    @Override
    public boolean handleVerifyToken(String token) {
        // 自验证，则调用JwtToken验证器验证
        JWTTokenProvider jwtTokenProvider = SpringContextUtils.getBean(JWTTokenProvider.class);

        Asserts.notNull(jwtTokenProvider, "Token验证器缺失");
        Claims claims = jwtTokenProvider.validate(token, TokenTypeEnum.ACCESS_TOKEN);
        // A token that fails validation gives null claims and is turned into a 401 instead of
        // returning false.
        if (claims == null) {
            throw ApiStatusEnum.FAILURE_401.toException();
        }
        String appName = SpringContextUtils.getProperty("spring.application.name");
        String iss = MapUtils.getValue(claims, "iss");
        // The issuer "*" is accepted for any app. Otherwise the issuer must match the application
        // name, ignoring case: appName "order-svc" with iss "ORDER-SVC" gives true. A blank
        // appName gives false.
        return StringUtils.equals(iss, "*") || (StringUtils.isNotBlank(appName) && appName.equalsIgnoreCase(iss));
    }

    /**
     * Integer.MAX_VALUE places this handler after any handler that has a smaller order value.
     */
    public int getOrder() {
        return Integer.MAX_VALUE;
    }

    public SecuritySignApiHandler(String md5Secret, String selfPrivateKey, String thirdPublicKey) {
        this.md5Secret = md5Secret;
        this.selfPrivateKey = selfPrivateKey;
        this.thirdPublicKey = thirdPublicKey;
    }
}
