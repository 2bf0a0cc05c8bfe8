/*
 * Validates a small form carrying VContains constraints with the default Bean Validation factory.
 * Null fields must pass when blank values are allowed, and a value outside src must give one
 * violation.
 */
package cn.melnorio.boot.validate;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.webmvc.validate.VContains;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

/**
 * The field constraints of webmvc.validate.
 */
class ValidatorsTest {

    /**
     * Built once per test instance from the default provider found on the classpath.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    static class Form {
        @VContains(src = {"a", "b"}, allowBlank = true)
        String kind;

        @VContains(src = {"1", "2"}, allowBlank = true, fieldType = Integer.class)
        Integer level;
    }

    @Test
    void vContainsLetsNullPassWhenBlankIsAllowed() {
        Form form = new Form();
        assertThat(validator.validate(form)).isEmpty();
        // "c" is not in {"a", "b"}, so kind fails while level stays null and passes, giving
        // exactly one violation.
        form.kind = "c";
        assertThat(validator.validate(form)).hasSize(1);
    }
}
