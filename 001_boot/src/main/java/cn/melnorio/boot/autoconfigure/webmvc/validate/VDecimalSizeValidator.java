/*
 * Validator for VDecimalSize on BigDecimal fields. It keeps min and max as strings and turns them
 * into BigDecimal with DecimalUtils.getDeciaml on every call. The value passes only if it is
 * non-null and both gte checks hold: value against min, and max against value.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import cn.melnorio.boot.commons.math.DecimalUtils;

import java.math.BigDecimal;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class VDecimalSizeValidator implements ConstraintValidator<VDecimalSize, BigDecimal> {

    private String message;

    private String min;

    private String max;

    @Override
    public void initialize(VDecimalSize constraintAnnotation) {
        this.min = constraintAnnotation.min();
        this.max = constraintAnnotation.max();
        message = constraintAnnotation.message();
    }

    @Override
    public boolean isValid(BigDecimal value, ConstraintValidatorContext context) {
        // There is no allowBlank option here, so a null value always fails with the annotation's
        // message.
        if (value != null) {
            BigDecimal minDecimal = DecimalUtils.getDeciaml(min);
            BigDecimal maxDecimal = DecimalUtils.getDeciaml(max);
            if (DecimalUtils.gte(value, minDecimal) && DecimalUtils.gte(maxDecimal, value)) {
                return true;
            }
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }
}
