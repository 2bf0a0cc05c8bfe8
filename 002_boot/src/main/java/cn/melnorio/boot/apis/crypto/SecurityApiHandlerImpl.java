/*
 * Default SecurityApiHandler. handleRequest maps the incoming JSON envelope onto an ApiBody and
 * has SignUtils verify it with md5Secret and selfPrivateKey. It returns the inner business JSON
 * and stores version and appId as request attributes. handleResponse reads those attributes back
 * to build a fresh envelope, which is signed with md5Secret and thirdPublicKey. handleVerifyToken
 * validates a JWT access token through the JwtBuilder bean and checks its issuer. Most failures
 * are wrapped in a BizException.
 */
package cn.melnorio.boot.apis.crypto;

import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.domain.ApiBody;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.TokenTypeEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.extra.crypto.JwtBuilder;
import cn.melnorio.commons.extra.crypto.SignUtils;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.extra.spring.SpringUtils;
import cn.melnorio.commons.lang.RandomUtils;
import cn.melnorio.commons.lang.StringUtils;

import io.jsonwebtoken.Claims;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SecurityApiHandlerImpl implements SecurityApiHandler {

    /**
     * The three keys come from the constructor, and requests are refused while md5Secret is blank.
     */
    private final String md5Secret;
    private final String selfPrivateKey;
    private final String thirdPublicKey;

    @Override
    public String handleRequest(String rawReqJson) {
        try {
            // A blank body or a missing md5Secret raises FAILURE_400. The catch below wraps it as
            // "handleRequest fail".
            if (StringUtils.isBlank(rawReqJson) || StringUtils.isBlank(this.md5Secret)) {
                throw ApiStatusEnum.FAILURE_400.toEx();
            }

            Map<String, String> rawBodyMap = JacksonUtils.convertMap(rawReqJson);

            if (MapUtils.isEmpty(rawBodyMap)) {
                throw ApiStatusEnum.FAILURE_400.toEx();
            }

            ApiBody apiBody = new ApiBody();
            // The envelope fields are looked up by these exact key names in the parsed body.
            apiBody.setVersion(MapUtils.getValue(rawBodyMap, "version"));
            apiBody.setAppId(MapUtils.getValue(rawBodyMap, "appId"));
            apiBody.setNonStr(MapUtils.getValue(rawBodyMap, "nonStr"));
            apiBody.setTimestamp(MapUtils.getValue(rawBodyMap, "timestamp"));
            apiBody.setBizData(MapUtils.getValue(rawBodyMap, "bizData"));
            apiBody.setSign(MapUtils.getValue(rawBodyMap, "sign"));
            apiBody.setSecretKey(MapUtils.getValue(rawBodyMap, "secretKey"));

            // The returned string is the decrypted business JSON that SecurityApiAdvice passes on
            // to the controller.
            String rawBodyJson = SignUtils.verifySecuritySign(apiBody, this.md5Secret, this.selfPrivateKey);

            HttpServletRequest request = SpringUtils.getRequest();
            // These attributes live only for the current request. They let handleResponse echo the
            // caller's version and appId.
            request.setAttribute("version", apiBody.getVersion());
            request.setAttribute("appId", apiBody.getAppId());

            return rawBodyJson;
        } catch (Exception e) {
            throw new BizException("handleRequest fail", e);
        }
    }

    @Override
    public String handleResponse(String rawRepJson) {
        try {
            ApiBody apiBody = new ApiBody();

            HttpServletRequest request = SpringUtils.getRequest();
            Object version = request.getAttribute("version");
            Object appId = request.getAttribute("appId");

            // The defaults "1.0" and "wjee" apply when no envelope was processed in this request,
            // for example when request() is false.
            apiBody.setVersion(version instanceof String ? (String) version : "1.0");
            apiBody.setAppId(appId instanceof String ? (String) appId : "wjee");

            // Every response gets a new UUID nonce and a millisecond timestamp.
            apiBody.setNonStr(RandomUtils.getUuid());
            apiBody.setTimestamp(System.currentTimeMillis() + "");
            apiBody.setBizData(rawRepJson);

            return SignUtils.securitySign(apiBody, this.md5Secret, this.thirdPublicKey);
        } catch (Exception e) {
            throw new BizException("handleResponse fail", e);
        }
    }

    @Override
    public boolean handleVerifyToken(String token) {
        try {
            JwtBuilder jwtTokenProvider = SpringUtils.getBean(JwtBuilder.class);
            Asserts.notNull(jwtTokenProvider, "Token验证器缺失");

            // A null result from validate is turned into a FAILURE_401 exception.
            Claims claims = jwtTokenProvider.validate(token, TokenTypeEnum.ACCESS_TOKEN);
            if (claims == null) {
                throw ApiStatusEnum.FAILURE_401.toEx();
            }

            String appName = SpringUtils.getProperty("spring.application.name");
            String iss = MapUtils.getValue(claims, "iss");
            // Example: iss "*" always passes. With appName "order-service", iss "ORDER-SERVICE"
            // passes because case is ignored. A blank appName rejects every issuer except "*", and
            // a rejection comes back as false rather than an exception.
            return StringUtils.equals(iss, "*") || (StringUtils.isNotBlank(appName) && appName.equalsIgnoreCase(iss));
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException("handleVerifyToken fail", e);
        }
    }

    @Override
    public int getOrder() {
        // Integer.MAX_VALUE makes this the last pick when another handler in the same group has a
        // lower order.
        return Integer.MAX_VALUE;
    }

    public SecurityApiHandlerImpl(final String md5Secret,
                                  final String selfPrivateKey,
                                  final String thirdPublicKey) {
        this.md5Secret = md5Secret;
        this.selfPrivateKey = selfPrivateKey;
        this.thirdPublicKey = thirdPublicKey;
    }
}
