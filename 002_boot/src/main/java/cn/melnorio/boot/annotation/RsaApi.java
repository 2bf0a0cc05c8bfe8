/*
 * Meta-annotated with @SecurityApi with group set to RsaApi itself, so code that reads the merged
 * SecurityApi can tell RSA endpoints apart. Each flag is an @AliasFor alias of the SecurityApi
 * attribute with the same name.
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
 * 请求解密
 * <p>
 * 请求时，使用该接口时，需要使用前端公钥进行数据加密，响应时，响应数据会被加密输出
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@SecurityApi(group = RsaApi.class)
public @interface RsaApi {
    @AliasFor(annotation = SecurityApi.class)
    boolean request() default true;

    // Defaults match SecurityApi, so a bare @RsaApi leaves request and token on and response off.
    @AliasFor(annotation = SecurityApi.class)
    boolean response() default false;

    @AliasFor(annotation = SecurityApi.class)
    boolean token() default true;
}
