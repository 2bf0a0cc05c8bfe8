/*
 * Declares a runtime field constraint checked by VMobileValidator. The default pattern MOBILE is a
 * 1 followed by ten digits, eleven characters in all, and can be replaced through pattern.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 检查字段是否为合法手机号<br/>
 * 默认允许11位整数的手机号<br/>
 */
@Constraint(validatedBy = {VMobileValidator.class})
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VMobile {

    /**
     * 11位长度的手机号正则表达式
     */
    public static final String MOBILE = "1\\d{10}";

    /**
     * 是否允许为空
     */
    boolean allowBlank() default false;

    /**
     * 临听手机号规则
     */
    String pattern() default MOBILE;

    // The braced key is resolved through message interpolation unless a literal message is given.
    String message() default "{validator.invalid.mobile}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
