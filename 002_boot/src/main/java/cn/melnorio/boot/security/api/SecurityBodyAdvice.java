/*
 * Applies the annotation-driven body security to JSON endpoints by delegating to one
 * SecurityApiHandler given at construction. On the way in, beforeBodyRead reads the whole body as
 * UTF-8 and optionally hands it to the handler for decryption. It then optionally finds, verifies
 * and strips an access token before giving the converter a rebuilt input message. On the way out,
 * beforeBodyWrite serialises the return value to JSON and replaces it with the handler's wrapped
 * string.
 */
package cn.melnorio.boot.security.api;

import cn.melnorio.boot.context.RestHttpInputMessage;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.crypto.EncodeUtils;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.exception.CipherAdviceException;
import cn.melnorio.commons.exception.TokenAdviceException;
import cn.melnorio.commons.http.WebUtils;
import cn.melnorio.commons.io.IOUtils;
import cn.melnorio.commons.lang.JacksonUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 注解消息传输加解密
 **/
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
public class SecurityBodyAdvice extends AbstractSecurityAdvice {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(SecurityBodyAdvice.class);

    /**
     * Null when the no-argument constructor is used, in which case enabled steps fail their
     * assertions; both advice methods read it through getSecurityApiHandler, which a subclass can
     * override.
     */
    private SecurityApiHandler defaultSecurityApiHandler;

    public SecurityBodyAdvice() {
    }

    public SecurityBodyAdvice(SecurityApiHandler handler) {
        this.defaultSecurityApiHandler = handler;
    }

    public SecurityApiHandler getSecurityApiHandler() {
        return defaultSecurityApiHandler;
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
                                           Class<? extends HttpMessageConverter<?>> converterType) {
        if (log.isDebugEnabled()) {
            log.debug("RequestBody::beforeBodyRead::{}", getClass().getName());
        }
        SecurityApiHandler securityApiHandler = getSecurityApiHandler();
        // The body stream is drained here into a string, and it is later re-wrapped in a new
        // RestHttpInputMessage so the converter still has a stream to read.
        String bodyContent = "";
        try {
            if (this.enableRequestDecrypt(parameter)) {
                Asserts.isTrue(securityApiHandler != null, "adviceCustomizer缺失");
                String content = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
                bodyContent = securityApiHandler.handleRequest(content);
            } else {
                bodyContent = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
            }
        } catch (CipherAdviceException e) {
            throw e;
        } catch (Exception e) {
            throw new CipherAdviceException(null, "RequestBodyAdvice::beforeBodyRead::fail", e);
        }
        try {
            if (!this.enableRequestToken(parameter)) {
                // Without token checking, the body is passed on exactly as read or decrypted.
                return new RestHttpInputMessage(inputMessage.getHeaders(), IOUtils.toInputStream(bodyContent, StandardCharsets.UTF_8));
            }
            Asserts.isTrue(securityApiHandler != null, "adviceCustomizer缺失");
            final HttpServletRequest request = SpringUtils.getRequest();
            Map<String, String> allRequestMap = JacksonUtils.convertMap(bodyContent);
            String xAuthToken = "";
            final String tokenKey = HttpHeaders.AUTHORIZATION;
            // The header name is matched ignoring case, so authorization also counts. Several
            // values are joined with no separator, so values ab and cd become abcd.
            Map.Entry<String, List<String>> entryHeader = inputMessage.getHeaders().entrySet().stream().filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), tokenKey)).findFirst().orElse(null);
            xAuthToken = entryHeader == null ? "" : StringUtils.join(entryHeader.getValue(), "");
            // Lookup order is header, then a body field named Authorization, then a URL-decoded
            // cookie of that name; the first non-blank value wins.
            if (StringUtils.isBlank(xAuthToken) && MapUtils.isNotEmpty(allRequestMap) && allRequestMap.containsKey(tokenKey)) {
                xAuthToken = MapUtils.getValue(allRequestMap, tokenKey);
            }
            if (StringUtils.isBlank(xAuthToken)) {
                xAuthToken = EncodeUtils.urlDecode(WebUtils.getCookieValue(request, tokenKey));
            }
            Asserts.isTrue(StringUtils.isNotBlank(xAuthToken), "认证Token缺失");
            Asserts.isTrue(securityApiHandler.handleVerifyToken(xAuthToken), "认证Token验证不通过");
            // The token field is removed and the rest re-serialised, so the controller receives
            // this rebuilt JSON rather than the original text.
            allRequestMap.remove(tokenKey);
            return new RestHttpInputMessage(inputMessage.getHeaders(), IOUtils.toInputStream(JacksonUtils.toJson(allRequestMap), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new TokenAdviceException("RequestBodyAdvice::afterBodyRead::fail", e);
        }
    }

    @Override
    public Object beforeBodyWrite(final Object body, final MethodParameter returnType, final MediaType selectedContentType,
                                  final Class<? extends HttpMessageConverter<?>> selectedConverterType, final ServerHttpRequest request,
                                  final ServerHttpResponse response) {
        try {
            // Responses whose content type is not compatible with JSON are never wrapped.
            if (!MediaType.APPLICATION_JSON.isCompatibleWith(selectedContentType)) {
                return body;
            }
            log.debug("ResponseBody::beforeBodyWrite::{}", getClass().getName());
            if (!this.enableResponseEncrypt(returnType)) {
                return body;
            }
            // The return value is serialised here, and the handler's String result replaces the
            // original object as the response body.
            String respJson = JacksonUtils.toJson(body);
            if (StringUtils.isBlank(respJson)) {
                return body;
            }
            SecurityApiHandler securityApiHandler = getSecurityApiHandler();
            Asserts.isTrue(securityApiHandler != null, "advice decrypt customizers needed");
            return securityApiHandler.handleResponse(respJson);
        } catch (Exception e) {
            // Every failure while encrypting, including a missing handler, becomes a
            // TokenAdviceException.
            throw new TokenAdviceException("ResponseBodyEncrypt Fail!", e);
        }
    }

}
