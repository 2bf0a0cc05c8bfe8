/*
 * Applies a SecurityApiHandler to the request and response bodies of controllers marked with
 * SecurityApi. On the way in, beforeBodyRead reads the whole body as UTF-8 and, when enabled,
 * decrypts it through handleRequest. If token checking is on, it finds an Authorization token,
 * verifies it, removes it and re-serializes the JSON. The result goes out as a new input message,
 * so the converter reads the processed text. On the way out, beforeBodyWrite serializes JSON
 * responses and returns handleResponse's string in place of the body. Read and decrypt failures
 * surface as CipherAdviceRuntimeException; token and response failures surface as
 * TokenAdviceRuntimeException.
 */
package cn.melnorio.boot.autoconfigure.security.api;

import cn.melnorio.boot.autoconfigure.web.RestHttpInputMessage;
import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;
import cn.melnorio.boot.commons.io.IOUtils;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.crypto.EncodeUtils;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.http.WebUtils;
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

@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
public class SecurityBodyAdvice extends AbstractSecurityAdvice {

    private static final Logger log = LoggerFactory.getLogger(SecurityBodyAdvice.class);
    private final SecurityApiHandler defaultSecurityApiHandler;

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
        String bodyContent = "";
        try {
            if (enableRequestDecrypt(parameter)) {
                Asserts.isTrue(securityApiHandler != null, "adviceCustomizer缺失");
                // The original stream is consumed here, which is why every path below must return
                // a fresh stream built from bodyContent.
                String content = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
                bodyContent = securityApiHandler.handleRequest(content);

            } else {
                bodyContent = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
            }
        } catch (CipherAdviceRuntimeException e) {
            // Rethrown as is so it is not wrapped a second time by the general catch.
            throw e;
        } catch (Exception e) {
            throw new CipherAdviceRuntimeException(null, "RequestBodyAdvice::beforeBodyRead::fail", e);
        }
        try {
            // Without a token check, the decrypted or raw text is passed on unchanged.
            if (!enableRequestToken(parameter)) {
                return new RestHttpInputMessage(inputMessage.getHeaders(),
                        IOUtils.toInputStream(bodyContent, StandardCharsets.UTF_8));
            }

            Asserts.isTrue(securityApiHandler != null, "adviceCustomizer缺失");
            HttpServletRequest request = SpringContextUtils.getRequest();
            // The body, decrypted if it was encrypted, has to be a JSON object so the token field
            // can be read and later removed.
            Map<String, String> allRequestMap = JacksonUtils.convertMap(bodyContent);

            String xAuthToken = "";
            String tokenKey = "Authorization";
            // The header name matches in any case, and multiple values are joined with no
            // separator, so ["a","b"] gives "ab".
            Map.Entry<String, List<String>> entryHeader = inputMessage.getHeaders().entrySet().stream()
                    .filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), tokenKey)).findFirst()
                    .orElse(null);
            xAuthToken = entryHeader == null ? "" : StringUtils.join(entryHeader.getValue(), "");

            // Token sources are tried in order: header first, then a body field, then a cookie.
            if (StringUtils.isBlank(xAuthToken) && MapUtils.isNotEmpty(allRequestMap)
                    && allRequestMap.containsKey(tokenKey)) {
                xAuthToken = MapUtils.getValue(allRequestMap, tokenKey);
            }
            if (StringUtils.isBlank(xAuthToken)) {
                // Cookie values are URL-decoded before they are verified.
                xAuthToken = EncodeUtils.urlDecode(WebUtils.getCookieValue(request, tokenKey));
            }
            Asserts.isTrue(StringUtils.isNotBlank(xAuthToken), "认证Token缺失");
            Asserts.isTrue(securityApiHandler.handleVerifyToken(xAuthToken), "认证Token验证不通过");

            // Removing the token keeps it out of the controller's bound object. For example,
            // {"Authorization":"t","id":1} is passed on as {"id":1}, re-serialized, so formatting
            // may differ from the input.
            allRequestMap.remove(tokenKey);
            return new RestHttpInputMessage(inputMessage.getHeaders(),
                    IOUtils.toInputStream(JacksonUtils.toJson(allRequestMap), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Every failure in the token phase, including JSON parsing, is reported as one
            // exception type.
            throw new TokenAdviceRuntimeException("RequestBodyAdvice::afterBodyRead::fail", e);
        }
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        try {
            // Only JSON-compatible responses are touched; other content types go out as produced.
            if (!MediaType.APPLICATION_JSON.isCompatibleWith(selectedContentType)) {
                return body;
            }

            log.debug("ResponseBody::beforeBodyWrite::{}", getClass().getName());
            if (!enableResponseEncrypt(returnType)) {
                return body;
            }

            // Blank JSON output is returned unencrypted as the original body.
            String respJson = JacksonUtils.toJson(body);
            if (StringUtils.isBlank(respJson)) {
                return body;
            }

            SecurityApiHandler securityApiHandler = getSecurityApiHandler();
            Asserts.isTrue(securityApiHandler != null, "advice decrypt customizers needed");

            // The handler's string replaces the body, so the client receives the processed text
            // instead of the object.
            return securityApiHandler.handleResponse(respJson);
        } catch (Exception e) {
            throw new TokenAdviceRuntimeException("ResponseBodyEncrypt Fail!", e);
        }
    }

    /**
     * The handler may be null here; each place that needs it asserts it is present before use.
     */
    public SecurityBodyAdvice(final SecurityApiHandler defaultSecurityApiHandler) {
        this.defaultSecurityApiHandler = defaultSecurityApiHandler;
    }
}
