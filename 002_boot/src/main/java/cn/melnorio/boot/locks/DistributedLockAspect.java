/*
 * Wraps methods annotated with DLock. It evaluates the annotation's SpEL key against the call's
 * arguments, takes a lock under that key from the first DistributedLock bean, and runs the method
 * while holding it. Without a lock implementation or with a blank key, the method runs unlocked.
 * If the lock is not obtained, controller methods get a FAILURE_429 response shaped to their
 * return type, and other methods throw BusinessException with FAILURE_429.
 */
package cn.melnorio.boot.locks;

import cn.melnorio.boot.annotation.DLock;
import cn.melnorio.boot.context.AbstractAspect;
import cn.melnorio.boot.web.R;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.lang.ReflectUtils;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.commons.lock.DistributedLock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

import static cn.melnorio.commons.enums.ApiStatusEnum.FAILURE_429;

@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE + 300)
public class DistributedLockAspect extends AbstractAspect {

    private static final Logger log = LoggerFactory.getLogger(DistributedLockAspect.class);

    /**
     * May be null when no DistributedLock bean exists; runCommand then proceeds without locking.
     */
    private final List<DistributedLock> distributedLocks;

    public DistributedLockAspect(ObjectProvider<List<DistributedLock>> distributedLocks) {
        this.distributedLocks = distributedLocks.getIfAvailable();
    }

    @Around("@annotation(cn.melnorio.boot.annotation.DLock)")
    public Object runCommand(final ProceedingJoinPoint pjp) throws Throwable {
        Method method = getAspectJoinPointMethod(pjp);
        Class<?> returnType = getAspectJoinPointReturnType(pjp);
        Class<?> declaringClass = method.getDeclaringClass();

        // Read from the declaring class; it decides whether a lock failure becomes a response or
        // an exception.
        boolean isController = ReflectUtils.isAnyAnnotationPresent(declaringClass, RestController.class, Controller.class);

        if (!method.isAnnotationPresent(DLock.class)) {
            return pjp.proceed();
        }
        // With several implementations, for example both the Redis and Redisson locks registered,
        // only the first in the list is used.
        DistributedLock distributedLock = Optional.ofNullable(this.distributedLocks).orElse(new ArrayList<>()).stream().findFirst().orElse(null);
        log.debug("DLock With => {} ", distributedLock != null ? distributedLock.getClass().getSimpleName() : "None");

        if (distributedLock == null) {
            return pjp.proceed();
        }

        Lock locked = null;
        try {
            DLock annotation = method.getAnnotation(DLock.class);
            String annotationKey = annotation.key();
            if (StringUtils.isBlank(annotationKey)) {
                return pjp.proceed();
            }

            // The SpEL expression is evaluated against the method and its argument values, so
            // calls with different arguments can lock different keys. The result is prefixed with
            // DLock: before locking.
            String lockKey = SpringUtils.parseSpelKey(annotationKey, method, pjp.getArgs());
            long lockWaitMills = annotation.lockWaitMills();
            long lockLeaseMills = annotation.lockLeaseMills();
            String finalLockKey = "DLock:" + lockKey;
            // A null Lock is treated as failure to acquire; the wait and lease values come
            // straight from the annotation.
            locked = distributedLock.lock(finalLockKey, lockWaitMills, lockLeaseMills);
            if (locked != null) {
                return pjp.proceed();
            } else {
                if (!isController) {
                    throw new BusinessException(FAILURE_429);
                }
                return handleResponseFailure(returnType);
            }
        } finally {
            // Releases only a lock this call obtained, also when the method throws, so a failed
            // acquisition never unlocks another caller's lock.
            if (locked != null) {
                distributedLock.unlock(locked);
            }
        }
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "rawtypes"})
    private Object handleResponseFailure(Class<?> returnType) {
        Map<String, Object> respMap = R.fail(FAILURE_429).toMap();
        // Tests whether the declared type can hold the candidate. A method declared as
        // ResponseEntity or as Object gets a 200 ResponseEntity with the failure map as its body.
        if (returnType.isAssignableFrom(ResponseEntity.class)) {
            return ResponseEntity.ok(respMap);
        } else if (returnType.isAssignableFrom(R.class)) {
            return R.fail(FAILURE_429);
        }
        // Any other return type gets the failure map converted through JSON into that type, so
        // fields whose names match the map's keys are filled.
        return JacksonUtils.fromJson(JacksonUtils.toJson(respMap), returnType);
    }
}
