package cn.melnorio.boot.autoconfigure.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * auth 权限项
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ManagedPermission {

    /**
     * 权限编码（唯一）</br>
     * 可以跟路由配置 pattern 一致
     *
     * @return
     */
    String code();

    /**
     * 权限名称
     *
     * @return
     */
    String name();

    /**
     * 权限描述
     *
     * @return
     */
    String desc() default "";

}
