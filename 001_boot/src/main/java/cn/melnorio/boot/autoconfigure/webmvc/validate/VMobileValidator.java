/*
 * Validator for VMobile on String fields, with the same flow as the email check: a non-blank
 * pattern is required, blank values pass only with allowBlank, and any other value must match the
 * pattern through RegExpUtils.matches.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import cn.melnorio.boot.commons.string.RegExpUtils;
import cn.melnorio.boot.commons.string.StringUtils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.util.Assert;

public class VMobileValidator implements ConstraintValidator<VMobile, String> {

    private String message;

    private boolean allowBlank = false;

    private String pattern;

    @Override
    public void initialize(VMobile constraintAnnotation) {
        message = constraintAnnotation.message();
        allowBlank = constraintAnnotation.allowBlank();
        pattern = constraintAnnotation.pattern();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // A blank pattern makes Spring's Assert throw IllegalArgumentException on each call rather
        // than producing a violation.
        Assert.isTrue(StringUtils.isNotBlank(pattern), "@ListeningMobile Validation Pattern is needed");
        if (allowBlank && StringUtils.isBlank(value)) {
            return true;
        }
        // Null or blank values reach this line only when allowBlank is false, and then they fail.
        if (StringUtils.isNotBlank(value) && RegExpUtils.matches(pattern, value)) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }
}
