/*
 * Formats and parses dates with cached FastDateFormat patterns, shifts dates by calendar fields
 * and counts whole units between two dates. The fixed-pattern helpers delegate to format and
 * parse, which turn null or blank input into null.
 */
package cn.melnorio.boot.commons.utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * DateUtils 工具类<br>
 * </P>
 */
public class DateFormatUtils {

    private static final Logger log = LoggerFactory.getLogger(DateFormatUtils.class);


    public static final String FORMAT_DATE = "yyyy-MM-dd";

    public static final String FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";

    public static final String FORMAT_TIMESTAMP = "yyyyMMddHHmmss";

    /**
     * 格式化时间
     *
     * @param date 待处理时间
     * @return 格式化后的字符串形式
     */
    public static String format(Date date, String format) {
        return (date == null || StringUtils.isBlank(format)) ? null : FastDateFormat.getInstance(format).format(date);
    }

    /**
     * 解析日期
     *
     * @param format 日期格式
     * @return 日期
     */
    public static Date parse(String date, String format) {
        try {
            // Text that cannot be parsed is logged and yields null, so callers cannot tell a bad
            // string from blank input.
            return StringUtils.isAnyBlank(date, format) ? null : FastDateFormat.getInstance(format).parse(date);
        } catch (ParseException e) {
            log.error("data parse fail", e);
        }
        return null;
    }

    public static String datetime2string(Date date) {
        return format(date, FORMAT_DATETIME);
    }

    public static String date2string(Date date) {
        return format(date, FORMAT_DATE);
    }

    public static Date string2date(String date) {
        return DateFormatUtils.parse(date, FORMAT_DATE);
    }

    public static Date add(Date date, int num, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // num may be negative to move backwards. Calendar rolls over into larger fields, so adding
        // 1 DATE to Jan 31 gives Feb 1.
        calendar.add(field, num);
        return calendar.getTime();
    }

    public static int getDateBetween(Date date1, Date date2, Integer calendarField) {
        if (date1 == null) {
            return 0;
        }
        if (date2 == null) {
            // A missing end date means the current time.
            date2 = new Date();
        }
        int result = 0;
        Calendar calendar1 = java.util.Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = java.util.Calendar.getInstance();
        calendar2.setTime(date2);
        //循环判断，找到相隔的单位数
        while (calendar1.before(calendar2)) {
            result++;
            calendar1.add(calendarField, 1);
        }
        return calendar1.after(calendar2) ? result - 1 : result;
    }

    public static int getDateBetweenDays(Date date1, Date date2) {
        return getDateBetween(date1, date2, java.util.Calendar.DATE);
    }

    public static int getDateBetweenYears(Date date1, Date date2) {
        return getDateBetween(date1, date2, java.util.Calendar.YEAR);
    }

    public static boolean isSame(Date one, Date two, String format) {
        // Equality is of the formatted strings, so with yyyy-MM-dd any two times on the same day
        // match.
        return (one == null || two == null || StringUtils.isBlank(format)) ? false : StringUtils.equals(format(one, format), format(two, format));
    }
}
