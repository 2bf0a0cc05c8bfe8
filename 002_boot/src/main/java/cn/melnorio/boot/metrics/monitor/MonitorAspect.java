/*
 * Wraps every method annotated with @Monitor and runs it unchanged. When the method throws, the
 * aspect builds a MonitorMessage from the method, the exception, the annotation's limit, interval
 * and desc, and the environment and application name from SpringUtils. It then hands that message
 * to each MonitorPublisher bean. Successful calls publish nothing, and the caller gets the
 * original result or exception.
 */
package cn.melnorio.boot.metrics.monitor;

import cn.melnorio.boot.annotation.Monitor;
import cn.melnorio.boot.context.AbstractAspect;
import cn.melnorio.boot.context.SpringUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.ObjectProvider;

@Aspect
public class MonitorAspect extends AbstractAspect {

    private final MonitorPublisher[] publishers;

    public MonitorAspect(ObjectProvider<MonitorPublisher[]> publishers) {
        // getIfAvailable yields null when no publisher array is available; handleMonitor treats
        // null like an empty array.
        this.publishers = publishers.getIfAvailable();
    }

    @Pointcut("@annotation(cn.melnorio.boot.annotation.Monitor)")
    public void aspectPointcut() {
    }

    @Around("aspectPointcut()")
    public Object runCommand(final ProceedingJoinPoint pjp) throws Throwable {
        Method method = null;
        Throwable t = null;
        try {
            // The method is resolved before proceed so that the finally block has it when the call
            // throws.
            method = getAspectJoinPointMethod(pjp);
            return pjp.proceed();
        } catch (Throwable throwable) {
            t = throwable;
            // The throwable is rethrown as caught, after the finally block has published it.
            throw t;
        } finally {
            // Runs on both the normal and the exceptional path; t is non-null only when the call
            // threw.
            handleMonitor(method, t);
        }
    }

    private void handleMonitor(final Method method, Throwable t) {
        // Publishing happens only for failed calls that have at least one publisher.
        if (publishers == null || t == null || publishers.length == 0) {
            return;
        }

        Monitor monitor = method.getAnnotation(Monitor.class);
        MonitorMessage monitorMessage = new MonitorMessage(method, t);
        monitorMessage.setLimit(monitor.limit());
        monitorMessage.setInterval(monitor.interval());
        monitorMessage.setEnv(SpringUtils.getEnv());
        monitorMessage.setApplicationName(SpringUtils.getAppName());
        monitorMessage.setDesc(monitor.desc());

        // Every publisher receives the same MonitorMessage instance, one after another on the
        // calling thread. A publisher's failure is attached to t, which is rethrown unchanged.
        Arrays.stream(publishers).forEach(p -> {
            try {
                p.publish(monitorMessage);
            } catch (Exception e) {
                t.addSuppressed(e);
            }
        });
    }
}
