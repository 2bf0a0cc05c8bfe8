/*
 * Validator for VContains that takes Object, so one class covers both String and Integer fields.
 * Both branches compare String.valueOf(value) against the src array, and every failure path ends
 * with a single violation carrying the annotation's message.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import java.util.Arrays;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles only String and Integer values. Any other type fails because neither branch matches;
 * null takes the String branch, so it passes only with allowBlank.
 */
public class VContainsValidator implements ConstraintValidator<VContains, Object> {

    private String message;

    private boolean allowBlank;

    private String[] src;

    private Class<?> fieldType;

    @Override
    public void initialize(VContains constraintAnnotation) {
        this.src = constraintAnnotation.src();
        this.message = constraintAnnotation.message();
        this.fieldType = constraintAnnotation.fieldType();
        this.allowBlank = constraintAnnotation.allowBlank();
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        //字段为字符串
        if (value == null || value instanceof String) {
            // Lang3 isBlank treats whitespace-only strings like empty ones, so a value made only
            // of spaces counts as blank.
            boolean isBlank = (value == null) || StringUtils.isBlank((String) value);
            if (isBlank && this.allowBlank) {
                return true;
            }
            // Matching is exact and case-sensitive: with src {"A","B"}, "A" passes but "a" or " A"
            // fails.
            if (!isBlank && Arrays.asList(src).contains(String.valueOf(value))) {
                return true;
            }
        //字段为数字
        } else if (value instanceof Integer) {
            if ((value == null) && this.allowBlank) {
                return true;
            }
            // An Integer is compared by its decimal text, so with src {"1","2"} the value 2 passes
            // as "2", while an entry written "02" would never match it.
            if (value != null && Arrays.asList(src).contains(String.valueOf(value))) {
                return true;
            }
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }
}
