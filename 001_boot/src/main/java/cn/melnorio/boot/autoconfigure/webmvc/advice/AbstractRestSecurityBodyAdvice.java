/*
 * Base for request and response encryption advices: holds the API key settings and the injected
 * customizers, and decides from method and class annotations whether a controller method takes
 * part.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.MethodParameter;
import org.springframework.util.Assert;

/**
 * @ 描述：业务提交数据参数 加解密模板类
 */
public abstract class AbstractRestSecurityBodyAdvice {
    /**
     * 加解密相关Key
     */
    protected WJeeProperties.Security.Api securityKeys;

    /**
     * 扩展定制加密(响应)/解密(请求)
     */
    protected List<RestSecurityCustomizer> adviceCustomizers;

    /**
     * Package-private, so only advices in this package can extend it.
     */
    AbstractRestSecurityBodyAdvice(WJeeProperties.Security.Api api, ObjectProvider<List<RestSecurityCustomizer>> adviceCustomizers) {
        this.securityKeys = api;
        // Holds what getIfAvailable returns; the next line requires at least one customizer bean,
        // so construction fails when none is registered.
        this.adviceCustomizers = adviceCustomizers.getIfAvailable();
        Assert.notEmpty(adviceCustomizers.getObject(), "RestSecurityAdviceCustomizer needed!");
    }

    /**
     * 检查类上和方法上的注解
     *
     * @param returnType       MethodParameter
     * @param checkAnnotation  需要检查的注解类型
     * @param ignoreAnnotation 方法上的需要忽略的注解
     * @return true or false
     */
    protected boolean checkAndIgnoreAnnotation(MethodParameter returnType, Class<? extends Annotation> checkAnnotation, Class<? extends Annotation> ignoreAnnotation) {
        // 声明该方法的类
        Class<?> controllerClz = returnType.getDeclaringClass();
        // 执行的方法
        Method executeMethod = returnType.getMethod();
        // getMethod returns null when the parameter belongs to a constructor, and such parameters
        // are never processed.
        if (executeMethod == null) {
            return false;
        }
        // 如果方法上含有目标注解，则进行检测加工
        if (executeMethod.isAnnotationPresent(checkAnnotation)) {
            // The method-level check annotation wins even when the ignore annotation is also
            // present.
            return true;
        }
        // 如果方法上含有忽略注解，则不进行处理
        if (executeMethod.isAnnotationPresent(ignoreAnnotation)) {
            // Ignore only overrides a class-level check annotation, e.g. an annotated controller
            // with one method marked ignore skips just that method.
            return false;
        }
        // 类上含有目标注解，则进行检测加工
        return controllerClz.isAnnotationPresent(checkAnnotation);
    }

}
