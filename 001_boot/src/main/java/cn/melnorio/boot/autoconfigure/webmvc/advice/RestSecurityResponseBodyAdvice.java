/*
 * Encrypts controller return values before they are written. supports leaves out Spring Boot's
 * BasicErrorController and otherwise applies the annotation check. beforeBodyWrite then hands the
 * body to the first RestSecurityCustomizer's customizeEncryptResponse together with the shared
 * securityKeys. Bodies that serialize to blank JSON are written unchanged.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.annotation.IgnoreResponseEncrypt;
import cn.melnorio.boot.autoconfigure.annotation.ResponseBodyEncrypt;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.commons.string.StringUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 基于 api 下的加解密，这里具体的实现你也可以进行各种改造和定制，你可以实现 {@link RestSecurityCustomizer} 接口改造
 */
@RestControllerAdvice
@Order(Integer.MIN_VALUE)
public class RestSecurityResponseBodyAdvice extends AbstractRestSecurityBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(RestSecurityResponseBodyAdvice.class);

    /**
     * Package-private, so SpringAdviceConfiguration creates it with the same arguments as the
     * request-side advice.
     */
    RestSecurityResponseBodyAdvice(WJeeProperties.Security.Api api, ObjectProvider<List<RestSecurityCustomizer>> adviceCustomizers) {
        super(api, adviceCustomizers);
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("ResponseBody::supports::{}", this.getClass().getName());
        // BasicErrorController 的响应不做处理
        if (BasicErrorController.class.getName().equals(returnType.getDeclaringClass().getName())) {
            return false;
        }
        return checkAndIgnoreAnnotation(returnType, ResponseBodyEncrypt.class, IgnoreResponseEncrypt.class);
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        log.debug("ResponseBody::beforeBodyWrite::{}", this.getClass().getName());
        try {
            // Repeats the check made in supports, and when it is false the body is returned
            // exactly as received.
            if (!checkAndIgnoreAnnotation(returnType, ResponseBodyEncrypt.class, IgnoreResponseEncrypt.class)) {
                return body;
            }
            // Serializing here only decides whether there is anything to encrypt. The original
            // object, not this string, is what gets passed to the customizer.
            String respJson = JacksonUtils.toJson(body);
            if (StringUtils.isBlank(respJson)) {
                return body;
            }
            // An empty customizer list fails this assert, and its IllegalArgumentException is
            // turned into the CipherAdviceRuntimeException below along with every other error.
            Assert.isTrue(CollectionUtils.isNotEmpty(adviceCustomizers), "advice decrypt customizers needed");
            return adviceCustomizers.get(0).customizeEncryptResponse(securityKeys, body);
        } catch (Exception e) {
            // Every failure is wrapped once more with this message, including one from the
            // customizer that is already of this type.
            throw new CipherAdviceRuntimeException("ResponseBodyEncrypt Fail!", e);
        }
    }

}
