/*
 * Reads the intercepted method, its declared return type and an annotation on it from an AspectJ
 * join point, for use by advice subclasses. Each helper casts the join point's signature to
 * MethodSignature, so they assume method join points; any other signature kind raises
 * ClassCastException.
 */
package cn.melnorio.boot.context;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * <p/>
 * <b>Description:</b><br>
 * AOP处理器相关抽象类
 */

public abstract class AbstractAspect {
    /**
     * 获取当前的方法对象
     * @param joinPoint 切入点
     * @return Method
     */
    public Method getAspectJoinPointMethod(ProceedingJoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        return methodSignature.getMethod();
    }

    /**
     * Same lookup for advice that receives a plain JoinPoint; callers passing a
     * ProceedingJoinPoint resolve to the more specific overload.
     */
    public Method getAspectJoinPointMethod(JoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        return methodSignature.getMethod();
    }

    /**
     * 获取当前注解方法的返回类型
     *
     * @param joinPoint 切入点
     * @return Class<?>
     */
    public Class<?> getAspectJoinPointReturnType(ProceedingJoinPoint joinPoint) {
        Signature signature = joinPoint.getSignature();
        // Gives the declared return type, e.g. R or ResponseEntity, not the runtime class of the
        // value the method returns.
        return ((MethodSignature) signature).getReturnType();
    }

    /**
     * 获取注解
     * @param joinPoint 切入点
     * @param annotationClz 注解类型
     * @return T
     */
    public <T extends Annotation> T getAspectAnnotation(ProceedingJoinPoint joinPoint, Class<T> annotationClz) {
        Method method = this.getAspectJoinPointMethod(joinPoint);
        // Yields null when the annotation is absent, so callers must null-check the result.
        if (method != null && method.isAnnotationPresent(annotationClz)) {
            return method.getAnnotation(annotationClz);
        }
        return null;
    }
}
