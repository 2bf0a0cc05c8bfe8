/*
 * Wraps every method annotated with StartDistributedLock in a distributed lock. runCommand
 * inspects the intercepted method. handleLockOperating then builds a key from the method signature
 * and the annotation key, takes the lock from the first configured DistributedLock, runs the
 * method and releases the lock afterwards. When the lock is refused, controller methods get a 429
 * body built by handleResponseFailure. Other methods throw a 429 BusinessException instead, which
 * runCommand turns into that body when it reaches an intercepted controller.
 */
package cn.melnorio.boot.autoconfigure.locks;

import cn.melnorio.boot.autoconfigure.annotation.StartDistributedLock;
import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.support.AbstractAspect;
import cn.melnorio.boot.support.BaseController;
import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.constants.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.commons.lang.ReflectUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

/**
 * 分布式锁切面
 * Instance Created By DistributedLockAspect
 *
 */
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE + 300)
public class DistributedLockAspect extends AbstractAspect {


    /**
     * 分布式锁集合
     */
    private final List<DistributedLock> distributedLocks;

    /**
     * 构造函数
     *
     * @param distributedLocks the distributed locks
     */
    public DistributedLockAspect(ObjectProvider<List<DistributedLock>> distributedLocks) {
        // The list is resolved once, at construction, and reused for every intercepted call.
        this.distributedLocks = distributedLocks.getIfAvailable();
    }

    @Pointcut("@annotation(cn.melnorio.boot.autoconfigure.annotation.StartDistributedLock)")
    public void aspectPointcut() {
        //方法切面
    }

    /**
     * 拦截方法，实现锁功能
     *
     * @param pjp 切面
     * @return 功能处理结果
     */
    @Around("aspectPointcut()")
    public Object runCommand(final ProceedingJoinPoint pjp) throws Throwable {
        boolean isController = false;
        Class<?> returnType = null;
        boolean isVoid = false;
        try {
            Method method = getAspectJoinPointMethod(pjp);
            returnType = getAspectJoinPointReturnType(pjp);
            Class<?> declaringClass = method.getDeclaringClass();
            // A method counts as a controller when its declaring class carries @RestController or
            // @Controller. This decides whether a refused lock yields a response body or an
            // exception.
            isController = ReflectUtils.isAnyAnnotationPresent(declaringClass, new Class[]{RestController.class, Controller.class});
            // The class name of primitive void is "void"; such methods get null instead of a
            // response body.
            isVoid = StringUtils.equals(returnType.getName(), "void");
            // 控制做频繁操作
            if (method.isAnnotationPresent(StartDistributedLock.class)) {
                return handleLockOperating(pjp, method, isVoid, isController, returnType);
            } else {
                return pjp.proceed();
            }
        } catch (Throwable t) {
            // 如果方法是直接或被Spring标注是为Controller，捕获异常返回错误状态，否则直接抛出异常
            if (isController && t instanceof BusinessException && ApiStatusEnum.FAILURE_429.getCode().equals(String.valueOf(((BusinessException) t).getErrorCode()))) {
                // A lock refused further down the call (a locked bean's 429 BusinessException)
                // becomes the 429 body; void controllers get null. The method's own exceptions go
                // on to the exception handlers.
                return isVoid ? null : handleResponseFailure(returnType);
            }
            // Every other throwable, including those thrown by the method itself, is rethrown
            // unchanged.
            throw t;
        }
    }

    /**
     * 执行额外的锁逻辑
     *
     * @param pjp
     * @param method
     * @param isVoid
     * @param isController
     * @param returnType
     * @return
     * @throws Throwable
     */
    private Object handleLockOperating(ProceedingJoinPoint pjp, Method method, boolean isVoid, boolean isController, Class<?> returnType) throws Throwable {
        DistributedLock distributedLock = null;
        String finalLockKey = "";
        boolean lockResult = false;
        try {
            if (CollectionUtils.isEmpty(distributedLocks)) {
                // 如果没有可用的锁实现，直接做自由操作，不上锁
                return pjp.proceed();
            }
            // 取第一个锁实现
            distributedLock = distributedLocks.stream().findFirst().orElse(null);
            StartDistributedLock annotation = method.getAnnotation(StartDistributedLock.class);
            String annoKey = annotation.key();

            String lockKey = SpringContextUtils.parseSpelKey(annoKey, method, pjp.getArgs());

            long keepLockMills = annotation.lockKeepMills();
            int tryLockTimes = annotation.tryLockTimes();
            long tryLockInterval = annotation.tryLockIntervalMills();
            assert distributedLock != null;
            String methodSign = ReflectUtils.getMethodSignature(method);
            // Prefixing the method signature keeps equal keys on different methods apart. For
            // example, a resolved key of 42 on signature S gives the lock key S_42.
            finalLockKey = methodSign + "_" + lockKey;
            // The annotation's keep time, retry count and retry interval go straight to the lock
            // implementation.
            lockResult = distributedLock.lock(finalLockKey, keepLockMills, tryLockTimes, tryLockInterval);
            if (lockResult) {
                // The lock is held while the method runs; if the method throws, the finally block
                // still releases it.
                return pjp.proceed();
            } else {
                // 如果方法是直接或被Spring标注是为Controller，捕获异常返回错误状态，否则直接抛出异常，出现异常后不走缓存处理也由自主处理
                if (isController) {
                    // Controllers get the 429 response at once instead of an exception.
                    return handleResponseFailure(returnType);
                }
                // runCommand of an intercepted controller method further up the call turns this
                // into a 429 body.
                throw new BusinessException(ApiStatusEnum.FAILURE_429);
            }
        } finally {
            // 不管怎样，都把锁释放掉
            if (distributedLock != null && StringUtils.isNotBlank(finalLockKey) && lockResult) {
                // The lock is released only after a successful lock, so a refused caller never
                // deletes a key that another holder set.
                distributedLock.releaseLock(finalLockKey);
            }
        }
    }

    /**
     * 如果方法被声明为Controller，统一返回正常状态码的方式使用
     *
     * @param returnType 返回类型
     * @return 返回值
     */
    private Object handleResponseFailure(Class<?> returnType) {
        // The body carries the 429 code and warning message, with null data.
        Map<String, Object> respMap = BaseController.buildResponseMap(ApiStatusEnum.FAILURE_429.getCode(), ApiStatusEnum.FAILURE_429.getWarnMsg(), null);
        // 如果ResponseEntity需要处理成ResponseEntity，否则处理成对象是指定的返回类型
        if (returnType.isAssignableFrom(ResponseEntity.class)) {
            // isAssignableFrom also holds for supertypes, so a method declared to return Object
            // gets this ResponseEntity too. Its HTTP status is 200; the 429 appears only in the
            // body.
            return ResponseEntity.ok(respMap);
        } else {
            // 返回正常数据
            return JacksonUtils.convertObj(JacksonUtils.toJson(respMap), returnType);
        }
    }
}
