/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lang;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * commons-lang3 StringUtils and the value helpers below.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * null gives "".
     */
    public static String getValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * A blank value gives the default.
     */
    public static String getValue(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value;
    }

    /**
     * null when the text is no integer.
     */
    public static Integer getIntValue(String value) {
        return getIntValue(value, null);
    }

    public static Integer getIntValue(String value, Integer defaultValue) {
        String v = trim(value);
        return NumberUtils.isCreatable(v) ? Integer.valueOf(NumberUtils.createNumber(v).intValue()) : defaultValue;
    }

    public static Long getLongValue(String value, Long defaultValue) {
        String v = trim(value);
        return NumberUtils.isCreatable(v) ? Long.valueOf(NumberUtils.createNumber(v).longValue()) : defaultValue;
    }

    /**
     * A sensitive value masked for logs; null stays null.
     */
    public static String safeValue(String value) {
        return value == null ? null : "******";
    }

    /**
     * The text without one trailing suffix, e.g. ("/app/", "/") gives "/app"; null gives "".
     */
    public static String removeLastChar(String value, String suffix) {
        return removeEnd(getValue(value), suffix);
    }
}
