/*
 * Runtime-retained marker for methods or types, inherited by subclasses, carrying three switches
 * that default to request on, response off and token on.
 */
package cn.melnorio.boot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * 开放接口注解
 */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface OpenApi {

    boolean request() default true;

    boolean response() default false;

    boolean token() default true;
}
