package cn.melnorio.boot.autoconfigure.webmvc.validate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Calendar;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 检查字段是否能转换为日期<br/>
 */
@Constraint(validatedBy = {VDateValidator.class})
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VDate {

    /**
     * 当前时间
     */
    String NOW = "NOW";

    /**
     * 是否允许为空
     */
    boolean allowBlank() default false;

    /**
     * 字段格式，一般为yyyy-MM-dd
     */
    String format() default "yyyy-MM-dd";

    /**
     * 开始时间 默认{@code NOW}
     */
    String start() default NOW;

    /**
     * 是否检查开始时间 默认{@code false}
     */
    boolean checkStart() default false;

    /**
     * 开始时间的比较类型  {@code LT} 小于    {@code LET}  小于等于  {@code GT} 大于   {@code GET} 大于等于
     */
    CompareType startCompareType() default CompareType.LET;

    /**
     * 开始时间增加的数值
     */
    int startInterval() default 0;

    /**
     * 开始时间增加的数值的单位
     */
    int startIntervalUnit() default Calendar.DATE;

    /**
     * 结束时间 默认{@code NOW}
     */
    String end() default "NOW";

    /**
     * 是否检查结束时间 默认{@code false}
     */
    boolean checkEnd() default false;

    /**
     * 结束间的比较类型  {@code LT} 小于    {@code LET}  小于等于  {@code GT} 大于   {@code GET} 大于等于
     */
    CompareType endCompareType() default CompareType.GET;

    /**
     * 结束时间增加的数值
     */
    int endInterval() default 0;

    /**
     * 结束时间增加的数值的单位   默认{@code Calendar.DATE}
     */
    int endIntervalUnit() default Calendar.DATE;

    // Interpolated from the message bundle and reported instead of the default violation.
    String message() default "{validator.invalid.date}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Each type compares the boundary (left) with the field value (right). LT means boundary <
    // value and GET means boundary >= value. The defaults LET for start and GET for end keep the
    // value within start..end, both inclusive.
    enum CompareType {
        LT, LET, GT, GET
    }
}
