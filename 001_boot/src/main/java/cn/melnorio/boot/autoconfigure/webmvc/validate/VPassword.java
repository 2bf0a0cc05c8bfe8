/*
 * Declares a runtime field constraint checked by VPasswordValidator; unlike the other constraints
 * here, it has no allowBlank option.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Constraint(validatedBy = {VPasswordValidator.class})
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VPassword {
    // The default pattern allows 6 to 20 characters, each a letter, a digit or one of _!@#$%&, and
    // the character class leaves out spaces and any other symbol.
    public static final String PASSWORD = "[a-zA-Z0-9_!@#$%&]{6,20}";

    String message() default "{validator.invalid.password}";

    String pattern() default PASSWORD;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
