package cn.melnorio.boot.autoconfigure.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 使用 StartDistributedLock 注解，可以获取到用户的手机号加锁
 **/
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface StartDistributedLock {

    /**
     * 锁 key 的 SpEL 表达式（按参数名取值），默认为 "#mobile"，即方法参数 mobile
     */
    String key() default "#mobile";

    /**
     * 锁住的时长(该注解不是超时时间，仅仅是为了锁住一段时间)
     */
    long lockKeepMills() default 60 * 1000L;

    /**
     * 尝试获取锁间隔时间(毫秒)
     */
    long tryLockIntervalMills() default 200L;

    /**
     * 尝试获取锁次数，默认为5次
     */
    int tryLockTimes() default 5;

}
