/*
 * Around each method carrying @TraceLog, puts a business trace ID into the MDC under "BizTraceId"
 * for the length of the call and then restores the caller's value. getBizTraceId supplies the ID
 * by evaluating the annotation's SpEL expression against the method and its arguments. It falls
 * back to a random UUID when the expression is blank, resolves to blank or fails.
 */
package cn.melnorio.boot.logging.aspect;

import cn.melnorio.boot.annotation.TraceLog;
import cn.melnorio.boot.context.AbstractAspect;
import cn.melnorio.boot.logging.mdc.MdcUtils;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.lang.RandomUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * 业务轨迹跟踪日志
 */
@SuppressWarnings("all")
@Aspect
public class TraceLogAspect extends AbstractAspect {

    @Around(value = "@annotation(traceLog)")
    public Object doBeforeLog(ProceedingJoinPoint point, TraceLog traceLog) throws Throwable {
        // Read before the try so that the finally block can restore it when @TraceLog methods are
        // nested.
        String outerBizTraceId = MdcUtils.get("BizTraceId");
        try {
            //在MDC中，保存一份最新的bizTraceId
            String bizTraceId = this.getBizTraceId(point, traceLog);

            MdcUtils.set("BizTraceId", bizTraceId);

            // Code run inside the call logs with this ID unless a nested @TraceLog method sets its
            // own.
            return point.proceed();
        } finally {
            // The outer value is restored, so after a nested @TraceLog call the outer method keeps
            // its BizTraceId; without one the key is removed.
            MdcUtils.remove("BizTraceId");
            MdcUtils.set("BizTraceId", outerBizTraceId);
        }
    }

    /**
     * Any exception during resolution also yields a UUID, so the advice does not fail before
     * proceed is reached.
     */
    private String getBizTraceId(ProceedingJoinPoint point, TraceLog traceLog) {
        try {
            Method method = this.getAspectJoinPointMethod(point);
            String annotationKey = traceLog.value();
            //如果没有设置key，则直接生成随机值
            String finalKey;
            // For example, @TraceLog with no value gives a fresh UUID on each call. One whose
            // expression resolves to "A1" tags every log line of that call with "A1".
            if (StringUtils.isBlank(annotationKey)) {
                finalKey = RandomUtils.getUuid();
            } else {
                //如果设置key了，则尝试从spring el中解析实际值
                String parsedKey = SpringUtils.parseSpelKey(annotationKey, method, point.getArgs());
                //如果spring el中没有结果，也需要生成一个UUID，随机值，避免重复标识
                finalKey = StringUtils.isBlank(parsedKey) ? RandomUtils.getUuid() : parsedKey;
            }
            return finalKey;
        } catch (Exception e) {
            return RandomUtils.getUuid();
        }
    }
}
