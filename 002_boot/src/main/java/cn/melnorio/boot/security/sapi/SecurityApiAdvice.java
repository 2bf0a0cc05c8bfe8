/*
 * Rewrites request bodies of SecurityApi handlers before conversion and encrypts their JSON
 * responses, handing all cryptography and token checks to one SecurityApiHandler. On the way in,
 * the raw body is read as UTF-8, optionally decrypted, then optionally checked for a token, and a
 * fresh input message built from the resulting text replaces the original stream. On the way out,
 * a JSON body is serialized and passed to the handler, whose string becomes the new body. Failures
 * are wrapped in the two advice exception types.
 */
package cn.melnorio.boot.security.sapi;

import cn.melnorio.boot.context.RestHttpInputMessage;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.crypto.EncodeUtils;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.extra.exception.CipherAdviceException;
import cn.melnorio.commons.extra.exception.TokenAdviceException;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.extra.spring.SpringUtils;
import cn.melnorio.commons.io.IOUtils;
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
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 安全接口请求解密、Token校验及响应加密处理类。
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
public class SecurityApiAdvice extends AbstractAdvice {

    private static final Logger log = LoggerFactory.getLogger(SecurityApiAdvice.class);

    /**
     * Supplied once by SecurityApiConfiguration and shared by every request.
     */
    private SecurityApiHandler defaultSecurityApiHandler;

    public SecurityApiAdvice(final SecurityApiHandler handler) {
        this.defaultSecurityApiHandler = handler;
    }

    public SecurityApiHandler getSecurityApiHandler() {
        return defaultSecurityApiHandler;
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        if (log.isDebugEnabled()) {
            log.debug("RequestBody::beforeBodyRead::{}", this.getClass().getName());
        }
        final SecurityApiHandler securityApiHandler = getSecurityApiHandler();
        // Holds the text that later steps see: decrypted content when decryption is on, otherwise
        // the raw body.
        String bodyContent = "";
        try {
            //解密数据
            if (enableRequestDecrypt(parameter)) {
                Asserts.isTrue(securityApiHandler != null, "adviceCustomizer缺失");
                // The stream can be read only once, so its text is captured here and a new input
                // message is later built from the string.
                final String content = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
                bodyContent = securityApiHandler.handleRequest(content);
            } else {
                bodyContent = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
            }
        } catch (CipherAdviceException e) {
            // Cipher errors from the handler pass through unchanged; anything else, including the
            // assertion above, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new CipherAdviceException(null, "RequestBodyAdvice::beforeBodyRead::fail", e);
        }
        try {
            if (!enableRequestToken(parameter)) {
                //不用验证token
                return new RestHttpInputMessage(inputMessage.getHeaders(),
                        IOUtils.toInputStream(bodyContent, StandardCharsets.UTF_8));
            }
            //验证token
            Asserts.isTrue(securityApiHandler != null, "adviceCustomizer缺失");
            final HttpServletRequest request = SpringUtils.getRequest();
            // Parsed even when the token comes from a header, because the token field has to be
            // stripped from the body afterwards.
            final Map<String, String> allRequestMap = JacksonUtils.convertMap(bodyContent);
            //校验token
            String xAuthToken = "";
            final String tokenKey = "Authorization";
            // Header names are compared ignoring case; several values of the header are joined
            // with no separator.
            Map.Entry<String, List<String>> entryHeader = inputMessage.getHeaders()
                    .entrySet()
                    .stream()
                    .filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), tokenKey))
                    .findFirst()
                    .orElse(null);
            xAuthToken = (entryHeader == null) ? "" : StringUtils.join(entryHeader.getValue(), "");
            // Lookup order is header, then an Authorization field in the body, then a URL-decoded
            // cookie of the same name.
            if (StringUtils.isBlank(xAuthToken) && MapUtils.isNotEmpty(allRequestMap) && allRequestMap.containsKey(tokenKey)) {
                xAuthToken = MapUtils.getValue(allRequestMap, tokenKey);
            }
            if (StringUtils.isBlank(xAuthToken)) {
                xAuthToken = EncodeUtils.urlDecode(WebUtils.getCookieValue(request, tokenKey));
            }
            Asserts.isTrue(StringUtils.isNotBlank(xAuthToken), "认证Token缺失");
            Asserts.isTrue(securityApiHandler.handleVerifyToken(xAuthToken), "认证Token验证不通过");
            // Removing the field keeps the token out of the object the converter builds; the body
            // is re-serialized from the map, so its original formatting is lost.
            allRequestMap.remove(tokenKey);
            return new RestHttpInputMessage(inputMessage.getHeaders(),
                    IOUtils.toInputStream(JacksonUtils.toJson(allRequestMap), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Every failure here, including a missing or rejected token, surfaces as a
            // TokenAdviceException.
            throw new TokenAdviceException("RequestBodyAdvice::afterBodyRead::fail", e);
        }
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
            Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request,
            ServerHttpResponse response) {
        try {
            // Only JSON-compatible responses are touched; other media types go out unchanged
            // before any annotation lookup.
            if (!MediaType.APPLICATION_JSON.isCompatibleWith(selectedContentType)) {
                return body;
            }
            log.debug("ResponseBody::beforeBodyWrite::{}", this.getClass().getName());
            if (!enableResponseEncrypt(returnType)) {
                return body;
            }
            final String respJson = JacksonUtils.toJson(body);
            if (StringUtils.isBlank(respJson)) {
                return body;
            }
            final SecurityApiHandler securityApiHandler = getSecurityApiHandler();
            Asserts.isTrue(securityApiHandler != null, "advice decrypt customizers needed");
            // The handler's signed string is returned in place of the controller's object.
            return securityApiHandler.handleResponse(respJson);
        } catch (Exception e) {
            throw new TokenAdviceException("ResponseBodyEncrypt Fail!", e);
        }
    }
}
