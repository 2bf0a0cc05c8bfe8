/*
 * Declares the base security annotation. It can be used directly or as a meta-annotation whose
 * flags RsaApi and SignApi override through @AliasFor.
 */
package cn.melnorio.boot.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口安全
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface SecurityApi {
    // Annotation.class when applied directly. RsaApi and SignApi set it to their own type so a
    // group can be picked out.
    Class<? extends Annotation> group() default Annotation.class;

    boolean request() default true;

    boolean response() default false;

    boolean token() default true;
}
