/*
 * Container annotation that puts several ManagedPermission entries on one method or type.
 * ManagedPermission is not marked Repeatable, so this wrapper is written out by hand.
 */
package cn.melnorio.boot.autoconfigure.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * auth 权限项，用于配合 {@link ManagedPermission}
 * <p>
 * 可以通过集合的方式定义多个 {@link ManagedPermission}
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ManagedPermissions {

    // Empty by default, so a bare annotation declares no permission items.
    ManagedPermission[] value() default {};

}
