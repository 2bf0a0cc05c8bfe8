/*
 * Wraps every method carrying the Monitor annotation and, when such a call throws, sends a failure
 * report to each registered InterfaceMetricPublish on the "wjeeTaskExecutor" pool. The bean exists
 * only when wjee.metrics.interfaces.enabled is "true". runCommand lets the call run and records
 * any Throwable, and its finally block hands that Throwable to handleMonitor. handleMonitor builds
 * an InterfaceMetricsMessage from the method, the exception, the annotation's limit, interval and
 * desc, the application name, the env code of the active profile and the configured host.
 * Publishing runs off the calling thread, and the caller receives the method's own result or
 * exception.
 */
package cn.melnorio.boot.autoconfigure.metrics;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.annotation.Monitor;
import cn.melnorio.boot.commons.enums.Profiles;
import cn.melnorio.boot.support.AbstractAspect;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 接口度量切面
 *
 */
@Aspect
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 160)
@EnableConfigurationProperties({WJeeProperties.class})
@ConditionalOnProperty(prefix = "wjee.metrics.interfaces", name = "enabled", havingValue = "true")
public class InterfaceMetricAspect extends AbstractAspect {

    private final WJeeProperties properties;

    private final InterfaceMetricPublish[] publishers;

    public final Executor executor;
    private final String applicationName;
    // Empty when spring.profiles.active is unset. It is only mapped to a Profiles value inside the
    // publishing task, so a bad value surfaces there and not at startup.
    private final String activeProfile;

    public InterfaceMetricAspect(WJeeProperties properties,
                                 ObjectProvider<InterfaceMetricPublish[]> publishers,
                                 @Qualifier("wjeeTaskExecutor") Executor executor,
                                 @Value("${spring.application.name:}") String applicationName,
                                 @Value("${spring.profiles.active:}") String activeProfile) {
        this.properties = properties;
        // getIfAvailable yields null when no publisher array can be provided; handleMonitor treats
        // that the same as an empty array.
        this.publishers = publishers.getIfAvailable();
        this.executor = executor;
        this.applicationName = applicationName;
        this.activeProfile = activeProfile;
    }


    // Matches any method annotated with Monitor; runCommand is the advice bound to it.
    @Pointcut("@annotation(cn.melnorio.boot.autoconfigure.annotation.Monitor)")
    public void aspectPointcut() {
    }

    @Around("aspectPointcut()")
    public Object runCommand(final ProceedingJoinPoint pjp) throws Throwable {
        // Both variables live outside the try so the finally block can read them. If method
        // resolution throws, method stays null and no report is sent for that failure.
        Method method = null;
        Throwable t = null;
        try {
            method = getAspectJoinPointMethod(pjp);
            return pjp.proceed();
        } catch (Throwable throwable) {
            // Recorded before rethrowing so the finally block reports this exact exception, and
            // the caller still receives it unchanged.
            t = throwable;
            throw t;
        } finally {
            try {
                handleMonitor(method, t);
            } catch (RejectedExecutionException e) {
                // A full or stopped pool drops this report; the caller still gets the method's
                // own result or failure.
            }
        }
    }

    private void handleMonitor(final Method method, Throwable t) {
        // Only failed calls are reported; successful calls, a method that could not be resolved,
        // and a missing or empty publisher list return here.
        if (publishers == null || t == null || method == null || publishers.length <= 0) {
            return;
        }
        // The annotation is read on the calling thread, and the task captures it together with
        // method and t.
        final Monitor monitor = method.getAnnotation(Monitor.class);
        executor.execute(() -> {
            // The message is created inside the task, so its time field marks when the pool ran
            // the task, not the moment of the failure.
            final InterfaceMetricsMessage metricsMessage = new InterfaceMetricsMessage(method, t);
            metricsMessage.setLimit(monitor.limit());
            metricsMessage.setInterval(monitor.interval());
            // requireNonNull throws inside the task if activeProfile maps to no Profiles, and
            // then nothing is published for that failure.
            metricsMessage.setEnv(Objects.requireNonNull(Profiles.getProfile(activeProfile)).getCode());
            metricsMessage.setApplicationName(applicationName);
            metricsMessage.setDesc(monitor.desc());
            metricsMessage.setHost(properties.getMetrics().getInterfaces().getHost());
            // Publishers run one after another on the same pool thread, in array order. A
            // publisher that throws ends the loop, so the publishers after it get nothing for that
            // report.
            Arrays.stream(publishers).forEach(publisher -> publisher.publish(metricsMessage));
        });
    }
}
