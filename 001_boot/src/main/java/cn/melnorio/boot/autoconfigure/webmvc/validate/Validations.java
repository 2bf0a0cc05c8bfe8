/*
 * Static helpers that run Bean Validation on an object, or on a single property, against the
 * Default group and turn any violations into a ValidationResult. Each call builds a new
 * ValidatorFactory through getValidator, choosing Hibernate Validator with fail-fast or the
 * default provider.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.groups.Default;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.validator.HibernateValidator;

public class Validations {

    private Validations() {
    }

    private final static Validator getValidator(boolean failFast) {
        ValidatorFactory validatorFactory = null;
        // Fail-fast makes Hibernate Validator stop at the first violation, so the result holds at
        // most one message.
        if (failFast) {
            validatorFactory = Validation
                    .byProvider(HibernateValidator.class)
                    .configure()
                    .failFast(true)
                    .buildValidatorFactory();
        } else {
            // The default factory reports every violation.
            validatorFactory = Validation.buildDefaultValidatorFactory();
        }
        return validatorFactory.getValidator();
    }

    public static <T> ValidationResult validate(T obj) {
        // The one-argument form always runs in fail-fast mode.
        return validate(obj, true);
    }

    public static <T> ValidationResult validate(T obj, boolean failFast) {
        ValidationResult result = new ValidationResult();
        // Only constraints in the Default group are checked; constraints declared only with other
        // groups are skipped.
        Set<ConstraintViolation<T>> set = getValidator(failFast).validate(obj, Default.class);
        if (CollectionUtils.isEmpty(set)) {
            return result;
        }
        result.setHasErrors(true);
        for (ConstraintViolation<T> cv : set) {
            result.addErrorMsg(cv.getPropertyPath().toString(), cv.getMessage());
        }
        return result;
    }

    public static <T> ValidationResult validate(T obj, String propertyName) {
        ValidationResult result = new ValidationResult();
        // validateProperty checks only the named property's constraints, always in fail-fast mode.
        Set<ConstraintViolation<T>> set = getValidator(true).validateProperty(obj, propertyName, Default.class);
        if (CollectionUtils.isEmpty(set)) {
            return result;
        }
        result.setHasErrors(true);
        for (ConstraintViolation<T> cv : set) {
            result.addErrorMsg(cv.getPropertyPath().toString(), cv.getMessage());
        }
        return result;
    }
}
