/*
 * Validator for VIdentity on String fields. After the blank shortcut, exactly one IdentityUtils
 * check runs, chosen by checkAge, and a failed check yields one violation with the annotation's
 * message.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import cn.melnorio.boot.commons.string.IdentityUtils;
import cn.melnorio.boot.commons.string.StringUtils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * IDENTITY身份证
 */

public class VIdentityValidator implements ConstraintValidator<VIdentity, String> {

    private String message;

    private int min;

    private int max;

    private boolean allowBlank;

    private boolean checkAge;

    @Override
    public void initialize(VIdentity constraintAnnotation) {
        this.min = constraintAnnotation.min();
        this.max = constraintAnnotation.max();
        this.message = constraintAnnotation.message();
        this.checkAge = constraintAnnotation.checkAge();
        this.allowBlank = constraintAnnotation.allowBlank();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (allowBlank && StringUtils.isBlank(value)) {
            return true;
        }
        // With checkAge false, only isValid18IdentityCard decides, and min and max are ignored.
        if (!checkAge && IdentityUtils.isValid18IdentityCard(value)) {
            return true;
        }
        // With checkAge true, the value must pass isValid18IdentityCardAndAge with min and max,
        // for example the defaults 18 and 60.
        if (checkAge && IdentityUtils.isValid18IdentityCardAndAge(value, min, max)) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }
}
