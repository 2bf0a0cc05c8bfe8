package cn.melnorio.boot.autoconfigure.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能点调用次数监控
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Monitor {

    /**
     * 统计功能点描述
     *
     * @return
     */
    String desc() default "";

    /**
     * 时间间隔（根据时间间隔统计次数，单位：ms）
     *
     * @return
     */
    long interval() default 300000;

    /**
     * 单个时间间隔内的阈值
     *
     * @return
     */
    long limit() default 100;

}
