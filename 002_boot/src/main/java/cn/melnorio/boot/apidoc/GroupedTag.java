/*
 * Annotation on controller classes that names their API document group, kept at runtime so it can
 * be read by reflection.
 */
package cn.melnorio.boot.apidoc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口文档分组: 控制器所属的文档组(wjee.doc.ext-groups), "default"为默认组
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GroupedTag {

    String group() default "default";
}
