/*
 * Declares a runtime annotation for methods or classes, inherited by subclasses, that carries a
 * required lock key plus wait and lease durations in milliseconds.
 */
package cn.melnorio.boot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface DLock {
    String key();

    // Defaults to 2000 ms; the lease default is 30000 ms.
    long lockWaitMills() default 2000L;

    long lockLeaseMills() default 30000;
}
