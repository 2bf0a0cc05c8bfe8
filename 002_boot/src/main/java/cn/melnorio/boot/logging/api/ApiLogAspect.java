/*
 * Runs before every method carrying the Log annotation and, only when the method's declaring class
 * is marked as a Spring controller, builds an ApiLogBody.Business from the annotation's module,
 * operate and description values. An optional LogCustomizer bean may then change that object in
 * place. The result is stored on the current request under "LogBusiness", where ApiLogFilter picks
 * it up when it assembles the log record after the chain returns.
 */
package cn.melnorio.boot.logging.api;

import cn.melnorio.boot.context.AbstractAspect;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.annotation.Log;
import cn.melnorio.commons.domain.ApiLogBody;
import cn.melnorio.commons.lang.ReflectUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

@Aspect
public class ApiLogAspect extends AbstractAspect {

    private final ObjectProvider<LogCustomizer> customizerObjectProvider;

    public ApiLogAspect(final ObjectProvider<LogCustomizer> customizerObjectProvider) {
        this.customizerObjectProvider = customizerObjectProvider;
    }

    /**
     * The pointcut binds the matched annotation to the parameter by name, so renaming
     * controllerLog here requires changing the expression too.
     */
    @Before("@annotation(controllerLog)")
    public void doBeforeLog(JoinPoint joinPoint, Log controllerLog) {
        Method method = getAspectJoinPointMethod(joinPoint);
        Class<?> methodClass = method.getDeclaringClass();
        // Only the declaring class is checked for RestController or Controller; annotated methods
        // on other beans are ignored.
        if (!ReflectUtils.isAnyAnnotationPresent(methodClass, RestController.class, Controller.class)) {
            // 如果非控制器方法则不处理
            return;
        }
        if (controllerLog == null) {
            // 如果LOG注解为空则不处理
            return;
        }

        HttpServletRequest request = SpringUtils.getRequest();

        ApiLogBody.Business business = new ApiLogBody.Business();

        business.setModule(controllerLog.module());
        business.setOperation(controllerLog.operate());
        business.setRemarks(controllerLog.description());
        // Empty user name and id 0 are defaults that a LogCustomizer can overwrite.
        business.setUsername("");
        business.setUserId(0L);

        // 先执行可能的扩展
        LogCustomizer logCustomizer = customizerObjectProvider.getIfAvailable();
        // The customizer bean is optional; without one the annotation values are stored unchanged.
        if (logCustomizer != null) {
            logCustomizer.customize(business);
        }

        // 存放业务信息, ApiLogFilter 会读取
        request.setAttribute("LogBusiness", business);
    }

    /**
     * Implemented as a Spring bean; it receives the Business object before it is stored and edits
     * it in place, for example to fill in the user.
     */
    public interface LogCustomizer {
        /**
         * 更新当前接口业务信息
         *
         * @param business 业务信息
         */
        void customize(ApiLogBody.Business business);
    }
}
