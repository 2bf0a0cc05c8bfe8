/*
 * Validator for VDate on String fields that parses the value with the annotation's format, then
 * optionally compares it against a start bound and an end bound. Each bound is either NOW or a
 * date in the same format, shifted by its interval and Calendar unit. The compare type states how
 * the bound relates to the value. initialize must run before isValid, since every rule comes from
 * the annotation.
 */
package cn.melnorio.boot.autoconfigure.webmvc.validate;

import cn.melnorio.boot.commons.utils.DateFormatUtils;

import java.util.Calendar;
import java.util.Date;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

public class VDateValidator implements ConstraintValidator<VDate, String> {

    private String message;

    private boolean allowBlank;

    private String format;

    boolean checkStart = false;

    boolean checkEnd = false;

    String start = VDate.NOW;

    /**
     * initialize overwrites these initializers. They differ from the annotation's defaults (LET
     * for start, GET for end), and the annotation's values are the ones in effect.
     */
    VDate.CompareType startCompareType = VDate.CompareType.GET;

    int startInterval = 0;

    int startIntervalUnit = Calendar.DATE;

    String end = VDate.NOW;

    VDate.CompareType endCompareType = VDate.CompareType.LET;

    int endInterval = 0;

    int endIntervalUnit = Calendar.DATE;

    @Override
    public void initialize(VDate constraintAnnotation) {
        allowBlank = constraintAnnotation.allowBlank();
        message = constraintAnnotation.message();
        format = constraintAnnotation.format();
        checkStart = constraintAnnotation.checkStart();
        checkEnd = constraintAnnotation.checkEnd();
        this.start = constraintAnnotation.start();
        this.startCompareType = constraintAnnotation.startCompareType();
        this.startInterval = constraintAnnotation.startInterval();
        this.startIntervalUnit = constraintAnnotation.startIntervalUnit();
        this.end =   constraintAnnotation.end();
        this.endCompareType=constraintAnnotation.endCompareType();
        this.endInterval= constraintAnnotation.endInterval();
        this.endIntervalUnit=constraintAnnotation.endIntervalUnit();
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Blank values pass here only when allowBlank is set; otherwise they go on to parsing in
        // validate.
        if(allowBlank && StringUtils.isBlank(value)){
            return true;
        }
        if (validate(value)) {
            return true;
        }
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
    }

    /**
     * 日期范围验证：起始或终止日期加上间隔后，按比较类型与参数日期比较
     */
    private boolean validate(String value) {
        if(allowBlank && StringUtils.isBlank(value)){
            return true;
        }
        Date paramDate = DateFormatUtils.parse(value, format);
        if (paramDate == null) {
            return false;
        }
        // With neither bound checked, a value that parses is enough, and no bound dates are
        // computed.
        if (!checkStart && !checkEnd) {
            return true;
        }
        //起始日期与终止日期最终的比较值
        Date startDate = parseStartOrEndDate(start, startInterval, startIntervalUnit);
        Date endDate = parseStartOrEndDate(end, endInterval, endIntervalUnit);
        //起始或终止日期有不存在的
        if ((StringUtils.isNotBlank(start) && startDate == null) || (StringUtils.isNotBlank(end) && endDate == null)) {
            return false;
        }
        // These locals shadow the fields, and each ends up true when its bound is not checked.
        boolean checkStart = this.checkStart ? isTrue(paramDate, startDate, startCompareType) : true;
        boolean checkEnd = this.checkEnd ? isTrue(paramDate, endDate, endCompareType) : true;
        return checkStart && checkEnd;
    }

    /**
     * 解析起始或终止时间
     */
    private Date parseStartOrEndDate(String value, int interval, int unit) {
        Date parseDate = null;
        // NOW is matched case-insensitively and read from the clock on each call, so the bound
        // moves with time.
        if (VDate.NOW.equalsIgnoreCase(value)) {
            parseDate = new Date();
        } else {
            parseDate = DateFormatUtils.parse(value, format);
        }
        if (parseDate == null) {
            return null;
        }
        Date addResult = DateFormatUtils.add(parseDate, interval, unit);
        // After shifting, the bound is turned into a string and back with DateFormatUtils' default
        // conversions, so it keeps only what that string form keeps.
        return DateFormatUtils.string2date(DateFormatUtils.date2string(addResult));
    }

    /**
     * 判断是否为真
     */
    private boolean isTrue(Date paramDate, Date startOrEndDate, VDate.CompareType compareType) {
        // The compare type reads as "bound op value": with the default start compare type LET, the
        // value passes when the computed start bound is less than or equal to it.
        if (compareType.name().equalsIgnoreCase(VDate.CompareType.LT.name())) {
            return startOrEndDate.getTime() < paramDate.getTime() ? true : false;
        } else if (compareType.name().equalsIgnoreCase(VDate.CompareType.LET.name())) {
            return startOrEndDate.getTime() <= paramDate.getTime() ? true : false;
        } else if (compareType.name().equalsIgnoreCase(VDate.CompareType.GT.name())) {
            return startOrEndDate.getTime() > paramDate.getTime() ? true : false;
        } else if (compareType.name().equalsIgnoreCase(VDate.CompareType.GET.name())) {
            return startOrEndDate.getTime() >= paramDate.getTime() ? true : false;
        }
        return false;
    }
}
