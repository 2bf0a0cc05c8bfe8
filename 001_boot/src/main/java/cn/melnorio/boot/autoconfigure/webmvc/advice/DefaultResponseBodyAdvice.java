/*
 * Hooks into Spring MVC response-body handling to replace the return value of selected handlers
 * with the encrypted form produced by the first BodyAdviceCustomizer. ResponseBodyEncrypt and
 * IgnoreResponseEncrypt on the method or class decide which handlers are selected, and Spring
 * Boot's BasicErrorController is excluded. Any failure while encrypting is rethrown as
 * TokenAdviceRuntimeException.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.annotation.IgnoreResponseEncrypt;
import cn.melnorio.boot.autoconfigure.annotation.ResponseBodyEncrypt;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.commons.string.StringUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;

import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * @description 返回结果处理 默认返回数据加密
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class DefaultResponseBodyAdvice extends AbstractBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(DefaultResponseBodyAdvice.class);

    private WJeeProperties.Security.Api securityKeys;
    private List<BodyAdviceCustomizer> adviceCustomizers;

    public DefaultResponseBodyAdvice(WJeeProperties.Security.Api api, ObjectProvider<List<BodyAdviceCustomizer>> adviceCustomizers) {
        this.securityKeys = api;
        // Unlike the request advice, there is no non-empty check here. An empty list is caught
        // later in beforeBodyWrite, and only when a response actually needs encrypting.
        this.adviceCustomizers = adviceCustomizers.getIfAvailable();
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("ResponseBody::supports::{}", this.getClass().getName());
        // 处理basicErrorController
        if (BasicErrorController.class.getName().equals(returnType.getDeclaringClass().getName())) {
            // Responses from Spring Boot's error controller are matched by class name and never
            // encrypted.
            return false;
        }
        // Returns true only for handlers that shouldEncrypt selects, so beforeBodyWrite is not
        // called for any other handler.
        return shouldEncrypt(returnType);
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        log.debug("ResponseBody::beforeBodyWrite::{}", this.getClass().getName());
        try {
            // Checked again here, even though supports has already filtered.
            if (!shouldEncrypt(returnType)) {
                return body;
            }

            // This JSON is used only for the blank check; the customizer receives the original
            // body and serializes it again itself.
            String respJson = JacksonUtils.toJson(body);
            // A body that serializes to blank text is written unencrypted.
            if (StringUtils.isBlank(respJson)) {
                return body;
            }
            // Fails when no customizer was available at construction.
            Assert.isTrue(CollectionUtils.isNotEmpty(adviceCustomizers), "advice decrypt customizers needed");

            // The customizer's result, a one-entry map in the default implementation, replaces the
            // body and is written by the selected converter.
            return adviceCustomizers.stream().findFirst().get().customizeEncryptResponse(securityKeys, body);
        } catch (Exception e) {
            // Every failure is reported as a token failure, including a
            // CipherAdviceRuntimeException from the customizer and a failure of the assert above.
            throw new TokenAdviceRuntimeException("ResponseBodyEncrypt Fail!", e);
        }

    }

    /**
     * Uses the same precedence as the request advice: ResponseBodyEncrypt on the method enables
     * encryption, IgnoreResponseEncrypt on the method disables it, and otherwise the class-level
     * ResponseBodyEncrypt decides.
     */
    private boolean shouldEncrypt(MethodParameter returnType) {
        Class<?> controllerClz = returnType.getDeclaringClass();
        Method executeMethod = returnType.getMethod();
        if (executeMethod.isAnnotationPresent(ResponseBodyEncrypt.class)) {
            return true;
        }
        if (executeMethod.isAnnotationPresent(IgnoreResponseEncrypt.class)) {
            return false;
        }
        return controllerClz.isAnnotationPresent(ResponseBodyEncrypt.class);
    }

}
