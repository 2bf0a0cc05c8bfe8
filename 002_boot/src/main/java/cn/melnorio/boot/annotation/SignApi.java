/*
 * Meta-annotated with @SecurityApi with group set to SignApi, so merged-annotation lookups see a
 * SecurityApi that names the signature group.
 */
package cn.melnorio.boot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 签名校验
 * <p>
 * 请求时，使用该接口时，需要请求参数，增加签名字段，签名中必须包含timestamp、appId字段
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@SecurityApi(group = SignApi.class)
public @interface SignApi {
    // All three flags alias the matching SecurityApi attributes, so @SignApi(token = false)
    // reaches readers of SecurityApi as token false. The defaults are the same.
    @AliasFor(annotation = SecurityApi.class)
    boolean request() default true;

    @AliasFor(annotation = SecurityApi.class)
    boolean response() default false;

    @AliasFor(annotation = SecurityApi.class)
    boolean token() default true;
}
