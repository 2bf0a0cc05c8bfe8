/*
 * Declares a field-level constraint, checked at runtime by VContainsValidator. It accepts a value
 * only when its string form equals one of the entries in src, and allowBlank lets null or blank
 * values through.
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
 * 检查字段中的内容是否存在于src中
 */
@Constraint(validatedBy = {VContainsValidator.class})
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VContains {
    /**
     * 是否允许为空
     */
    boolean allowBlank() default false;

    /**
     * 需要校验的源数据
     */
    String[] src();

    /**
     * 字段类型，一般为String
     */
    Class<?> fieldType() default String.class;

    // The default message is a resource-bundle key in braces, which Bean Validation's message
    // interpolation resolves.
    String message() default "{validator.invalid.contains}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
