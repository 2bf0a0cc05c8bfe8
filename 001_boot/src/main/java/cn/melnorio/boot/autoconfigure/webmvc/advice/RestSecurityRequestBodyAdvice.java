/*
 * Intercepts every @RequestBody read in Spring MVC. Before the converter reads, the body may be
 * replaced by a decrypted message from the first RestSecurityCustomizer. After it is read, a token
 * check may run, and the token field is stripped before the value is rebuilt as the parameter's
 * own type. checkAndIgnoreAnnotation decides whether each step runs, using that step's enabling
 * and ignoring annotation pair. Both steps use the securityKeys and adviceCustomizers held by the
 * base class, and each turns any failure into its own runtime exception type.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.annotation.IgnoreRequestDecrypt;
import cn.melnorio.boot.autoconfigure.annotation.IgnoreRequestToken;
import cn.melnorio.boot.autoconfigure.annotation.RequestBodyDecrypt;
import cn.melnorio.boot.autoconfigure.annotation.RequestBodyToken;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Type;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

/**
 * 默认的 spring mvc 拦截器，这里由于 api 下默认定制了 ResponseBody<?> 的统一响应消息，
 * 因此为了方便，同时也可以通过 @RequestBodyDecrypt&@ResponseBodyEncrypt 进行 HTTP 体安全加密防护
 */
@RestControllerAdvice
@Order(Integer.MIN_VALUE)
public class RestSecurityRequestBodyAdvice extends AbstractRestSecurityBodyAdvice implements RequestBodyAdvice {

    private static final Logger log = LoggerFactory.getLogger(RestSecurityRequestBodyAdvice.class);

    /**
     * Package-private, so it is built by SpringAdviceConfiguration, which passes in the api
     * security settings and a provider of the customizer list.
     */
    RestSecurityRequestBodyAdvice(WJeeProperties.Security.Api api, ObjectProvider<List<RestSecurityCustomizer>> adviceCustomizers) {
        super(api, adviceCustomizers);
    }

    /**
     * Returning true for every parameter makes Spring call beforeBodyRead and afterBodyRead on
     * every body read, so the per-parameter annotation check is done inside those methods instead.
     */
    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("RequestBody::supports::{}", this.getClass().getName());
        return true;
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        try {
            log.debug("RequestBody::beforeBodyRead::{}", this.getClass().getName());
            // When the check is false, the original message passes on unchanged and the converter
            // reads the raw body.
            if (!checkAndIgnoreAnnotation(parameter, RequestBodyDecrypt.class, IgnoreRequestDecrypt.class)) {
                return inputMessage;
            }
            // 全局解密
            return this.adviceCustomizers.get(0).customizeDecryptRequest(securityKeys, inputMessage);
        } catch (CipherAdviceRuntimeException cra) {
            // Rethrown as is so it is not wrapped a second time by the generic catch below. Any
            // other exception becomes a CipherAdviceRuntimeException that keeps the cause.
            throw cra;
        } catch (Exception e) {
            throw new CipherAdviceRuntimeException("RequestBodyAdvice::beforeBodyRead::fail", e);
        }
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        try {
            log.debug("RequestBody::afterBodyRead::{}", this.getClass().getName());
            if (!checkAndIgnoreAnnotation(parameter, RequestBodyToken.class, IgnoreRequestToken.class)) {
                return body;
            }
            // The token check runs on the already converted body, before the token field is
            // removed, and a false result rejects the request.
            if (!this.adviceCustomizers.get(0).validate(securityKeys, body, inputMessage)) {
                throw new TokenAdviceRuntimeException("RequestBodyTokenAdvice Fail!");
            }
            // 避免存在token参数，且不影响业务限定
            JsonNode bodyNode = JacksonUtils.getJsonNode(JacksonUtils.toJson(body));
            // The body is turned into JSON, so the token field can be removed; the other fields
            // keep their JSON type.
            if (bodyNode instanceof ObjectNode) {
                ((ObjectNode) bodyNode).remove(this.securityKeys.getTokenParamName());
            }
            // The JSON is read back as the parameter's own type, so a DTO parameter receives its
            // DTO and a map parameter a map.
            return JacksonUtils.getMapper().readerFor(JacksonUtils.getMapper().constructType(targetType))
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(bodyNode);
        } catch (TokenAdviceRuntimeException e) {
            // Token failures keep their own message. Everything else, including JSON conversion
            // errors, is wrapped by the catch below.
            throw e;
        } catch (Exception e) {
            throw new TokenAdviceRuntimeException("RequestBodyAdvice::afterBodyRead::fail", e);
        }
    }

    /**
     * A request with no body content reaches the handler untouched, so no token validation runs
     * for it.
     */
    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }
}
