/*
 * Declares a runtime annotation for methods or classes that sets an access-count watch.
 */
package cn.melnorio.boot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 系统访问频次监控
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Monitor {
    // Free-text label, empty by default. The interval default works out to 5 × 60 × 1000 = 300000
    // ms, which is five minutes.
    String desc() default "";

    /**
     * 记录元素失效时间，单位：毫秒
     */
    long interval() default 5 * 60 * 1000L;

    /**
     * 最大允许值 超过后记录报警日志
     */
    long limit() default 100;
}
