/*
 * Bean Validation validator for VBytes on String fields. initialize copies the annotation's min,
 * max and message, and isValid hands the length check to the project's StringUtils.length.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import cn.melnorio.boot.commons.string.StringUtils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class VBytesValidator implements ConstraintValidator<VBytes, String> {

    private String message;

    private Integer minLength;

    private Integer maxLength;

    @Override
    public void initialize(VBytes constraintAnnotation) {
        this.minLength = constraintAnnotation.min();
        this.maxLength = constraintAnnotation.max();
        message = constraintAnnotation.message();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (StringUtils.length(value, minLength, maxLength)) {
            return true;
        }
        // Turning off the default violation before adding this one means exactly one violation is
        // reported, built from the annotation's message template.
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }

}
