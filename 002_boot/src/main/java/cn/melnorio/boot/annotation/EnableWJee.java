package cn.melnorio.boot.annotation;

import cn.melnorio.boot.apidoc.SpringDocConfiguration;
import cn.melnorio.boot.context.SpringUtils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * JeeBoot特性开启
 * <p>
 * SpringDocConfiguration (with SpringUtils, which its Info reads) is imported here, before
 * Spring Boot's auto-configuration, so springdoc's group support sees its GroupedOpenApi beans.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({SpringUtils.class, SpringDocConfiguration.class, DefaultImportSelector.class})
public @interface EnableWJee {
}
