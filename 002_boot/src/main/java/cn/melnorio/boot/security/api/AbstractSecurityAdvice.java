/*
 * Decides, per controller method, whether the body advice should act, using a SecurityApi
 * annotation found on the handler method or its declaring class. Spring calls the two supports
 * methods before reading a request body and before writing a response body. Subclasses then call
 * enableRequestDecrypt, enableRequestToken and enableResponseEncrypt to pick which steps to run.
 * Only beforeBodyRead and beforeBodyWrite are left to subclasses; the after-read and empty-body
 * hooks pass the body through unchanged.
 */
package cn.melnorio.boot.security.api;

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
 * 消息传输加解密抽象
 *
 **/
public abstract class AbstractSecurityAdvice implements RequestBodyAdvice, ResponseBodyAdvice<Object> {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(AbstractSecurityAdvice.class);

    /**
     * Passes the converted body through untouched, because all rewriting of the request happens
     * earlier, in a subclass's beforeBodyRead.
     */
    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
                                Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
                                  Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    /**
     * 判断请求数据是否要进行解密
     */
    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("RequestBody::supports::{}", getClass().getName());
        // Request advice applies if either the controller class or the method carries the
        // annotation, whatever its flags are; the flags are checked later by the enable methods.
        Class<?> controllerClz = methodParameter.getDeclaringClass();
        Method executeMethod = methodParameter.getMethod();
        return controllerClz.isAnnotationPresent(SecurityApi.class) || executeMethod.isAnnotationPresent(SecurityApi.class);
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        log.debug("ResponseBody::supports::{}", getClass().getName());
        // 如果是异常附带信息，都不加密
        if (BasicErrorController.class.getName().equals(returnType.getDeclaringClass().getName())) {
            return false;
        }
        return enableResponseEncrypt(returnType);
    }

    /**
     * Encrypting the response needs both request and response set on the chosen annotation, so a
     * method marked response-only still gets a plain response. Returns false when the parameter
     * has no method.
     */
    protected boolean enableResponseEncrypt(MethodParameter returnType) {
        Class<?> controllerClz = returnType.getDeclaringClass();
        Method executeMethod = returnType.getMethod();
        if (executeMethod == null) {
            return false;
        }
        SecurityApi methodAnnotation = null;
        // The method's own annotation takes precedence, and the class annotation is read only when
        // the method has none, so a method can override its class's flags.
        if (methodAnnotation == null && executeMethod.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = executeMethod.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null && controllerClz.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = controllerClz.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null) {
            return false;
        }
        // Example: request true and response false gives false; request true and response true
        // gives true.
        return methodAnnotation.request() && methodAnnotation.response();
    }

    /**
     * Same lookup as enableResponseEncrypt, but only the request flag decides whether the incoming
     * body is decrypted.
     */
    protected boolean enableRequestDecrypt(MethodParameter returnType) {
        Class<?> controllerClz = returnType.getDeclaringClass();
        Method executeMethod = returnType.getMethod();
        if (executeMethod == null) {
            return false;
        }
        SecurityApi methodAnnotation = null;
        if (methodAnnotation == null && executeMethod.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = executeMethod.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null && controllerClz.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = controllerClz.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null) {
            return false;
        }
        return methodAnnotation.request();
    }

    /**
     * Same lookup again, returning the token flag; it is independent of request, so token checks
     * can run on bodies that are not decrypted.
     */
    protected boolean enableRequestToken(MethodParameter returnType) {
        Class<?> controllerClz = returnType.getDeclaringClass();
        Method executeMethod = returnType.getMethod();
        if (executeMethod == null) {
            return false;
        }
        SecurityApi methodAnnotation = null;
        if (methodAnnotation == null && executeMethod.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = executeMethod.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null && controllerClz.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = controllerClz.getDeclaredAnnotation(SecurityApi.class);
        }
        if (methodAnnotation == null) {
            return false;
        }
        return methodAnnotation.token();
    }

}
