/*
 * Base for aspects, with static helpers that read the intercepted method, its declared return type
 * and an annotation on it from an AspectJ join point, plus an injected request for subclasses.
 * Each helper casts the join point's signature to MethodSignature, so they only suit method join
 * points; any other signature kind fails with ClassCastException.
 */
package cn.melnorio.boot.support;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAspect {

    @Autowired
    protected HttpServletRequest request;

    /**
     * 获取代理执行方法
     *
     * @param joinPoint aop切点
     * @return Method
     */
    public static Method getAspectJoinPointMethod(ProceedingJoinPoint joinPoint) {
        return ((MethodSignature) joinPoint.getSignature()).getMethod();
    }

    /**
     * 获取代理执行方法
     *
     * @param joinPoint aop切点
     * @return Method
     */
    public static Method getAspectJoinPointMethod(JoinPoint joinPoint) {
        return ((MethodSignature) joinPoint.getSignature()).getMethod();
    }

    /**
     * 获取代理返回类型
     *
     * @param joinPoint ProceedingJoinPoint
     * @return Class
     */
    public static Class<?> getAspectJoinPointReturnType(ProceedingJoinPoint joinPoint) {
        Signature signature = joinPoint.getSignature();
        return ((MethodSignature) signature).getReturnType();
    }

    /**
     * 获取实例化注解
     *
     * @param joinPoint ProceedingJoinPoint
     * @param annotationClz annotationClass
     * @param <T> Annotation
     *
     * @return Annotation
     */
    public static <T extends Annotation> T getAspectAnnotation(ProceedingJoinPoint joinPoint, Class<T> annotationClz) {
        Method method = getAspectJoinPointMethod(joinPoint);
        // Returns null when the method lacks the annotation, so callers must check before use;
        // only annotations on the resolved method are seen, not on its class.
        if (method != null && method.isAnnotationPresent(annotationClz)) {
            return method.getAnnotation(annotationClz);
        }
        return null;
    }
}
