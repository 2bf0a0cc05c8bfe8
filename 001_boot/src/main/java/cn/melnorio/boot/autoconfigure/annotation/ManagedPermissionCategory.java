package cn.melnorio.boot.autoconfigure.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * auth 权限分组
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ManagedPermissionCategory {

    /**
     * 分组编码（唯一）
     *
     * @return
     */
    String code();

    /**
     * 分组名称
     *
     * @return
     */
    String name();

    /**
     * 分组描述
     *
     * @return
     */
    String desc() default "";

}
