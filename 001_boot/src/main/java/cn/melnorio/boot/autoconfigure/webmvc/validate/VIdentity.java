/*
 * Declares a runtime field constraint checked by VIdentityValidator, with allowBlank for empty
 * values and checkAge to turn on the min and max bounds.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Constraint(validatedBy = {VIdentityValidator.class})
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VIdentity {
    boolean allowBlank() default false;

    boolean checkAge() default false;

    // min and max (18 and 60 by default) are read only when checkAge is true.
    int min() default 18;

    int max() default 60;

    String message() default "{validator.invalid.identity}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
