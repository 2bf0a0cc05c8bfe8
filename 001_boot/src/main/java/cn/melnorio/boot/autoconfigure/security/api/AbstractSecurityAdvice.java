/*
 * Base for Spring MVC body advice applied to controllers marked with SecurityApi. The two supports
 * methods decide whether the advice runs for a request body or a response body. The three
 * protected checks read the annotation's request, response and token attributes, so subclasses can
 * turn decryption, encryption and token checks on one by one in beforeBodyRead and
 * beforeBodyWrite. After reading, the body passes through unchanged. All the work happens on the
 * raw stream before conversion.
 */
package cn.melnorio.boot.autoconfigure.security.api;

import cn.melnorio.commons.annotation.SecurityApi;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 请求方法参数委托
 */
public abstract class AbstractSecurityAdvice implements RequestBodyAdvice, ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(AbstractSecurityAdvice.class);

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
                                Class<? extends HttpMessageConverter<?>> converterType) {
        // The body is returned as converted, because any decryption or token stripping already
        // happened in beforeBodyRead.
        return body;
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
                                  Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("RequestBody::supports::{}", getClass().getName());
        Class<?> controllerClz = methodParameter.getDeclaringClass();
        Method executeMethod = methodParameter.getMethod();

        // Either a class or a method annotation is enough to take part, whatever its attribute
        // values; the enable checks then decide which steps run.
        return controllerClz.isAnnotationPresent(SecurityApi.class) || executeMethod.isAnnotationPresent(SecurityApi.class);
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("ResponseBody::supports::{}", getClass().getName());
        // Comparing by name keeps error responses from Spring Boot's error controller out of
        // encryption.
        if (BasicErrorController.class.getName().equals(returnType.getDeclaringClass().getName())) {
            return false;
        }
        return enableResponseEncrypt(returnType);
    }

    /**
     * 启用响应加密处理
     *
     * @param returnType 返回类型
     * @return boolean
     */
    protected boolean enableResponseEncrypt(MethodParameter returnType) {
        Class<?> controllerClz = returnType.getDeclaringClass();
        Method executeMethod = returnType.getMethod();
        // getMethod is null when the parameter belongs to a constructor, and such parameters never
        // qualify.
        if (executeMethod == null) {
            return false;
        }

        SecurityApi methodAnnotation = null;
        if (executeMethod.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = executeMethod.getDeclaredAnnotation(SecurityApi.class);
        }
        // The class annotation is consulted only when the method has none. A method annotation
        // therefore overrides the class one completely: a class with response=true and a method
        // with response=false gives false.
        if (methodAnnotation == null && controllerClz.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = controllerClz.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null) {
            return false;
        }
        // Response encryption needs both request and response set, so response alone never turns
        // it on.
        return methodAnnotation.request() && methodAnnotation.response();
    }

    /**
     * 启用请求数据解密处理
     *
     * @param parameter 请求体参数
     * @return boolean
     */
    protected boolean enableRequestDecrypt(MethodParameter parameter) {
        Class<?> controllerClz = parameter.getDeclaringClass();
        Method executeMethod = parameter.getMethod();
        if (executeMethod == null) {
            return false;
        }

        SecurityApi methodAnnotation = null;
        if (executeMethod.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = executeMethod.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null && controllerClz.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = controllerClz.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null) {
            return false;
        }
        // Decryption depends only on the request attribute, with the same method-over-class
        // precedence.
        return methodAnnotation.request();
    }

    /**
     * 启用请求Token验证处理
     *
     * @param parameter 请求体参数
     * @return boolean
     */
    protected boolean enableRequestToken(MethodParameter parameter) {
        Class<?> controllerClz = parameter.getDeclaringClass();
        Method executeMethod = parameter.getMethod();
        if (executeMethod == null) {
            return false;
        }

        SecurityApi methodAnnotation = null;
        if (executeMethod.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = executeMethod.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null && controllerClz.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = controllerClz.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null) {
            return false;
        }
        // The token check is independent of the crypto attributes: token=true with request=false
        // still verifies a plaintext body.
        return methodAnnotation.token();
    }
}
