/*
 * Meta-annotation that carries Jackson's JsonSerialize, so any element marked with it is written
 * by JacksonDecimalSerializer; runtime retention keeps it visible to Jackson's reflection.
 */
package cn.melnorio.boot.autoconfigure.annotation;

import cn.melnorio.boot.autoconfigure.json.JacksonDecimalSerializer;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Jackson BigDecimal format Annotation
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotationsInside
@JsonSerialize(using = JacksonDecimalSerializer.class)
public @interface JacksonDecimalFormat {

    /**
     * When an annotated element names no pattern, "0.00" is the default.
     */
    String pattern() default "0.00";

}
