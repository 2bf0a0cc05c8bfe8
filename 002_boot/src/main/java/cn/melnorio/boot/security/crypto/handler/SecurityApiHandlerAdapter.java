/*
 * Base handler that leaves request bodies untouched, returns an empty token and verifies access
 * tokens as JWTs. On success it stores the caller as a LoginInfo request attribute. Subclasses use
 * setContext and getContext to carry per-request values from handleRequest to handleResponse,
 * keyed by the group annotation's class name.
 */
package cn.melnorio.boot.security.crypto.handler;

import cn.melnorio.boot.WJeeBootVar;
import cn.melnorio.boot.security.crypto.config.LoginInfo;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.collection.StringMap;
import cn.melnorio.commons.collection.Tuple2;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.TokenTypeEnum;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.boot.security.overrides.JWTTokenProvider;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.lang.StringUtils;

import io.jsonwebtoken.Claims;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SecurityApiHandlerAdapter
 *
 */
public class SecurityApiHandlerAdapter implements SecurityApiHandler {

    private static final Logger log = LoggerFactory.getLogger(SecurityApiHandlerAdapter.class);

    @Override
    public Tuple2<String, String> handleRequest(String rawReqJson) {
        return Tuple2.of(rawReqJson, "");
    }

    @Override
    public boolean handleVerifyToken(String token) {
        // Looks up the JWT provider bean at call time. A token passes only if it yields non-empty
        // claims and its issuer is "*" or matches spring.application.name ignoring case; for
        // example, issuer "Orders" passes for app name "orders". Business exceptions propagate
        // unchanged, and any other failure is wrapped in a BizException.
        try {
            JWTTokenProvider jwtTokenProvider = SpringUtils.getBean(JWTTokenProvider.class);
            if (jwtTokenProvider == null) {
                throw new BizException("Token验证器缺失");
            }
            Claims claims = jwtTokenProvider.validate(token, TokenTypeEnum.ACCESS_TOKEN);
            if (claims == null || claims.isEmpty()) {
                throw ApiStatusEnum.FAILURE_401.toEx();
            }
            String appName = SpringUtils.getProperty("spring.application.name");
            String iss = MapUtils.getValue(claims, Claims.ISSUER);
            boolean result = StringUtils.equals(iss, "*") || (StringUtils.isNotBlank(appName) && appName.equalsIgnoreCase(iss));
            if (result) {
                setLoginInfoAttr(claims.getSubject());
            }
            return result;
        } catch (BusinessException | BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException("handleVerifyToken fail", e);
        }
    }

    /**
     * Failures here are only logged, so a verified token still returns true even if the LoginInfo
     * attribute could not be stored.
     */
    public void setLoginInfoAttr(String userId) {
        try {
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setUserId(userId);
            String loginInfoKey = WJeeBootVar.Security.getLoginInfoKey(group());
            SpringUtils.getRequest().setAttribute(loginInfoKey, loginInfo);
        } catch (Exception e) {
            log.error("setLoginInfoAttr fail", e);
        }
    }

    /**
     * Keying by group lets several handlers share one request without clashing, e.g.
     * cn.melnorio.boot.annotation.RsaApi_context.
     */
    private String getContextKey() {
        return group().getName() + "_context";
    }

    public void setContext(HttpServletRequest request, StringMap context) {
        request.setAttribute(getContextKey(), context);
    }

    /**
     * Returns a fresh empty map when nothing, or something of another type, was stored, so callers
     * need no null check.
     */
    public StringMap getContext(HttpServletRequest request) {
        Object attribute = request.getAttribute(getContextKey());
        if (attribute instanceof StringMap) {
            return (StringMap) attribute;
        } else {
            return new StringMap();
        }
    }

}
