/*
 * Combines MyBatis @Mapper and Spring @Repository, so one annotation on an interface marks it for
 * both.
 */
package cn.melnorio.boot.autoconfigure.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * Runtime retention lets code read datasource and readWriteSep by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Mapper
@Repository
public @interface MyBatisRepository {

    String datasource() default "";

    boolean readWriteSep() default false;
}
