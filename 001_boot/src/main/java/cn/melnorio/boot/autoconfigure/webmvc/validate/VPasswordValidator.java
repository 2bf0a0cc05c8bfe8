/*
 * Validator for VPassword on String fields. It asserts that the pattern is non-blank, then passes
 * the value straight to RegExpUtils.matches, adding one violation with the annotation's message
 * when it does not match.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import cn.melnorio.boot.commons.string.RegExpUtils;
import cn.melnorio.boot.commons.string.StringUtils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.util.Assert;

public class VPasswordValidator implements ConstraintValidator<VPassword, String> {

    private String message;

    private String pattern;

    @Override
    public void initialize(VPassword constraintAnnotation) {
        message = constraintAnnotation.message();
        pattern = constraintAnnotation.pattern();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        Assert.isTrue(StringUtils.isNotBlank(pattern), "@ListeningPassword Validation Pattern is needed");
        // There is no blank shortcut here, so an empty value is judged by the pattern alone, and
        // the default PASSWORD needs at least 6 characters.
        if (RegExpUtils.matches(pattern, value)) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }
}
