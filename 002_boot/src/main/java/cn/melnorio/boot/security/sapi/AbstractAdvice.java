/*
 * Decides, from SecurityApi annotations on a controller method or its class, whether request and
 * response body advice apply and which steps run. The request-side supports method selects any
 * body of an annotated handler, while the response-side one also requires both the request and
 * response switches. Subclasses then call the three enable helpers to pick decryption, token
 * checking and encryption. The after-read hooks pass the body through untouched, so all request
 * work has to happen before the body is read.
 */
package cn.melnorio.boot.security.sapi;

import cn.melnorio.boot.annotation.SecurityApi;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 基于SecurityApi注解判定请求解密、Token校验及响应加密
 */
abstract class AbstractAdvice implements RequestBodyAdvice, ResponseBodyAdvice<Object> {

    /**
     * Returns the converted body as is; nothing runs after conversion.
     */
    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter,
            Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    /**
     * 判定是否匹配
     *
     * @param methodParameter 方法参数
     * @param targetType      目标类型
     * @param converterType   转换类型
     * @return 是否
     */
    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        final Class<?> controllerClz = methodParameter.getDeclaringClass();
        final Method executeMethod = methodParameter.getMethod();
        // A class-level annotation is enough, so every handler of an annotated controller is
        // selected even when its method carries none.
        return (controllerClz.isAnnotationPresent(SecurityApi.class) || executeMethod
                .isAnnotationPresent(SecurityApi.class));
    }

    /**
     * 判定是否匹配
     *
     * @param returnType    返回类型
     * @param converterType 转换类型
     * @return 是否
     */
    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Spring Boot's default error controller is matched by class name and never encrypted, so
        // error responses keep their plain body.
        if (BasicErrorController.class.getName().equals(returnType.getDeclaringClass().getName())) {
            return false;
        }
        return enableResponseEncrypt(returnType);
    }

    /**
     * The method annotation wins over the class annotation: with the class set to response true
     * and the method to response false, the result is false. Both request and response must be
     * true, so response encryption never happens without request decryption being switched on.
     */
    protected boolean enableResponseEncrypt(MethodParameter returnType) {
        final Class<?> controllerClz = returnType.getDeclaringClass();
        final Method executeMethod = returnType.getMethod();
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
        // 请求加密开启，响应加密开启
        return methodAnnotation.request() && methodAnnotation.response();
    }

    /**
     * Same lookup as above, but only the request switch decides; a parameter without a method
     * reference yields false.
     */
    protected boolean enableRequestDecrypt(MethodParameter returnType) {
        final Class<?> controllerClz = returnType.getDeclaringClass();
        final Method executeMethod = returnType.getMethod();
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
        // 请求加密开启
        return methodAnnotation.request();
    }

    /**
     * Same lookup again; the token switch alone decides, independent of decryption.
     */
    protected boolean enableRequestToken(MethodParameter returnType) {
        final Class<?> controllerClz = returnType.getDeclaringClass();
        final Method executeMethod = returnType.getMethod();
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
        // Token验证开启
        return methodAnnotation.token();
    }
}
