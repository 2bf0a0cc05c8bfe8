package cn.melnorio.boot.autoconfigure.annotation;

import cn.melnorio.boot.autoconfigure.json.JacksonNullListToStringSerializer;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * list 序列化为字符串的格式注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotationsInside
@JsonSerialize(using = JacksonNullListToStringSerializer.class)
public @interface JacksonNullListToStringFormat {

    /**
     * 空值时返回字符串
     *
     * @return
     */
    String emptyValue();

    /**
     * 非空值时返回字符串
     *
     * @return
     */
    String nonEmptyValue();

}
