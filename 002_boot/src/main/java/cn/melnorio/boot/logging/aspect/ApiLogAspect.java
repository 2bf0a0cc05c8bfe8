/*
 * Before a method carrying @Log runs, builds an ApiLogBody.Business from the annotation's module,
 * operate and description values. It stores the result on the current request as the "LogBusiness"
 * attribute, where ApiLogFilter reads it after the filter chain returns. Username and user ID
 * start as "" and 0L, and an optional LogCustomizer bean may fill them in from the invoked method.
 */
package cn.melnorio.boot.logging.aspect;

import cn.melnorio.boot.annotation.Log;
import cn.melnorio.boot.context.AbstractAspect;
import cn.melnorio.boot.logging.model.ApiLogBody;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.lang.ReflectUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

/**
 * API日志切面
 */
@SuppressWarnings("all")
@Aspect
public class ApiLogAspect extends AbstractAspect {
    /**
     * ObjectProvider lets the aspect start when no LogCustomizer bean is defined.
     */
    private final ObjectProvider<LogCustomizer> customizerObjectProvider;

    @Before(value = "@annotation(controllerLog)")
    public void doBeforeLog(JoinPoint joinPoint, Log controllerLog) {
        Method method = this.getAspectJoinPointMethod(joinPoint);
        Class<?> controllerClazz = method.getDeclaringClass();
        // The check uses the declaring class of the resolved method, so only methods declared in a
        // @Controller or @RestController class are recorded.
        if (!ReflectUtils.isAnyAnnotationPresent(controllerClazz, RestController.class, Controller.class)) {
            return;
        }
        if (controllerLog == null) {
            return;
        }
        HttpServletRequest httpServletRequest = SpringUtils.getRequest();
        ApiLogBody.Business business = new ApiLogBody.Business();
        business.setModule(controllerLog.module());
        business.setOperation(controllerLog.operate());
        business.setRemarks(controllerLog.description());
        business.setUsername("");
        business.setUserId(0L);
        // getIfAvailable yields null when no LogCustomizer bean exists, and then the defaults set
        // above stay in place.
        LogCustomizer customizer = customizerObjectProvider.getIfAvailable();
        if (customizer != null) {
            customizer.customize(method, business);
        }
        // This name must match the one ApiLogFilter reads in getBusinessInfo. A later @Log method
        // in the same request replaces the earlier value.
        httpServletRequest.setAttribute("LogBusiness", business);
    }

    public ApiLogAspect(final ObjectProvider<LogCustomizer> customizerObjectProvider) {
        this.customizerObjectProvider = customizerObjectProvider;
    }

    /**
     * 自定义业务日志
     *
     * @see ApiLogBody.Business
     */
    public interface LogCustomizer {
        /**
         * 自定义user id, username等字段
         *
         * @param method       方法
         * @param business     业务信息
         */
        void customize(Method method, ApiLogBody.Business business);
    }
}
