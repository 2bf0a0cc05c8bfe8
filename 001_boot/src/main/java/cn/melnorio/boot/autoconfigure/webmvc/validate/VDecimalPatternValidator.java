/*
 * Validator for VDecimalPattern on String fields. A blank value passes when allowBlank is set;
 * otherwise the text goes to RegExpUtils.isDecimal with the annotation's precision and scale, and
 * a mismatch yields one violation with the annotation's message.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import cn.melnorio.boot.commons.string.RegExpUtils;
import cn.melnorio.boot.commons.string.StringUtils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class VDecimalPatternValidator implements ConstraintValidator<VDecimalPattern, String> {

    private String message;

    private Integer scale;

    /**
     * presion holds the annotation's precision attribute and is passed to isDecimal ahead of
     * scale.
     */
    private Integer presion;

    private boolean allowBlank;

    @Override
    public void initialize(VDecimalPattern constraintAnnotation) {
        this.presion = constraintAnnotation.precision();
        this.scale = constraintAnnotation.scale();
        this.allowBlank = constraintAnnotation.allowBlank();
        message = constraintAnnotation.message();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (allowBlank && StringUtils.isBlank(value)) {
            return true;
        }
        if (RegExpUtils.isDecimal(value, presion, scale)) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }

}
