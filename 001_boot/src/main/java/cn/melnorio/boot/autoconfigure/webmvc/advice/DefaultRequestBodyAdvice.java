/*
 * Hooks into Spring MVC request-body handling to decrypt the raw body before conversion and to
 * check a session token after conversion. Annotations on the handler method or its controller
 * class switch each step on or off, and isShouldSupport resolves them. Both steps delegate to the
 * first BodyAdviceCustomizer in the injected list. Decryption failures surface as
 * CipherAdviceRuntimeException and token failures as TokenAdviceRuntimeException.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.annotation.IgnoreRequestDecrypt;
import cn.melnorio.boot.autoconfigure.annotation.IgnoreRequestToken;
import cn.melnorio.boot.autoconfigure.annotation.RequestBodyDecrypt;
import cn.melnorio.boot.autoconfigure.annotation.RequestBodyToken;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

/**
 * @description 请求数据处理 请求数据解密，可自定义扩展增强
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class DefaultRequestBodyAdvice implements RequestBodyAdvice {

    private static final Logger log = LoggerFactory.getLogger(DefaultRequestBodyAdvice.class);

    /**
     * This settings section is passed to every customizer call and holds the key material and the
     * field names.
     */
    private WJeeProperties.Security.Api securityKeys;
    private List<BodyAdviceCustomizer> adviceCustomizers;

    public DefaultRequestBodyAdvice(WJeeProperties.Security.Api api, ObjectProvider<List<BodyAdviceCustomizer>> adviceCustomizers) {
        this.securityKeys = api;
        // getIfAvailable yields nothing when no customizer bean exists, and the assert then stops
        // construction; this is what lets getCustomizer call get() without a check.
        this.adviceCustomizers = adviceCustomizers.getIfAvailable();
        Assert.isTrue(CollectionUtils.isNotEmpty(this.adviceCustomizers), "BodyAdviceCustomizer needed!");
    }

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("RequestBody::supports::{}", this.getClass().getName());
        // Applies to every parameter; each hook does its own filtering through isShouldSupport.
        return true;
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        try {
            log.debug("RequestBody::beforeBodyRead::{}", this.getClass().getName());
            // 解密请求参数
            if (!isShouldSupport(parameter, RequestBodyDecrypt.class, IgnoreRequestDecrypt.class)) {
                // Without the decrypt annotation, the original stream is passed on untouched.
                return inputMessage;
            }

            // The customizer returns a new message whose body is the plaintext, and Spring
            // converts that instead of the encrypted JSON.
            return getCustomizer().customizeDecryptRequest(securityKeys, inputMessage);
        } catch (CipherAdviceRuntimeException e) {
            // Rethrown as is, so a customizer failure is not wrapped twice.
            throw e;
        } catch (Exception e) {
            // Other failures, including IOException, become CipherAdviceRuntimeException, so the
            // exception advice maps them to the encryption/decryption failure response.
            throw new CipherAdviceRuntimeException("RequestBodyAdvice::beforeBodyRead::fail", e);
        }
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
                                Class<? extends HttpMessageConverter<?>> converterType) {
        try {
            log.debug("RequestBody::afterBodyRead::{}", this.getClass().getName());
            // 校验请求参数token
            if (!isShouldSupport(parameter, RequestBodyToken.class, IgnoreRequestToken.class)) {
                // A body without the token annotation is returned exactly as converted.
                return body;
            }

            // 验证会话token
            boolean verify = getCustomizer().validate(securityKeys, body, inputMessage);
            // validate sees the converted body, and a false result aborts the request.
            if (!verify) {
                throw new TokenAdviceRuntimeException("RequestBodyTokenAdvice Fail!");
            }
            // The body goes through JSON with the token field removed (the other fields keep their
            // JSON type) and is read back as the parameter's own type, so a DTO stays a DTO.
            JsonNode bodyNode = JacksonUtils.getJsonNode(JacksonUtils.toJson(body));
            // Only JSON objects lose the token field; arrays and scalars pass through unchanged
            // and are read back as they are.
            if (bodyNode instanceof ObjectNode) {
                ((ObjectNode) bodyNode).remove(securityKeys.getTokenParamName());
            }

            // Unknown properties are ignored on this reader only, so JSON fields that the target
            // type lacks do not make the re-read fail.
            return JacksonUtils.getMapper().readerFor(JacksonUtils.getMapper().constructType(targetType))
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(bodyNode);
        } catch (TokenAdviceRuntimeException e) {
            // Kept as is, so the validation failure keeps its own message.
            throw e;
        } catch (Exception e) {
            // Serialization and re-read errors are also reported as token failures.
            throw new TokenAdviceRuntimeException("RequestBodyAdvice::afterBodyRead::fail", e);
        }
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("RequestBody::handleEmptyBody::{}", this.getClass().getName());
        // Spring calls this instead of the read hooks when the request has no body, so an empty
        // body skips both decryption and the token check.
        return body;
    }

    /**
     * Method-level annotations win over the class. The check annotation on the method enables the
     * step, the ignore annotation on the method disables it, and otherwise the class's check
     * annotation decides. For example, a class marked RequestBodyDecrypt with a method marked
     * IgnoreRequestDecrypt gives false, while a method carrying both annotations gives true.
     */
    private boolean isShouldSupport(MethodParameter parameter, Class<? extends Annotation> checkAnnoClz, Class<? extends Annotation> ignoreAnnoClz) {
        Class<?> controllerClz = parameter.getDeclaringClass();
        Method executeMethod = parameter.getMethod();
        if (executeMethod.isAnnotationPresent(checkAnnoClz)) {
            return true;
        }
        if (executeMethod.isAnnotationPresent(ignoreAnnoClz)) {
            return false;
        }
        return controllerClz.isAnnotationPresent(checkAnnoClz);
    }

    private BodyAdviceCustomizer getCustomizer() {
        // Uses only the first customizer in list order; the constructor's assert guarantees that
        // one exists.
        return adviceCustomizers.stream().findFirst().get();
    }
}
