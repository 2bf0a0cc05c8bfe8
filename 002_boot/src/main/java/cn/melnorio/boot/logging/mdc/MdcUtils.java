/*
 * Static wrappers around the SLF4J MDC that skip blank keys (and blank values on put) and swallow
 * any exception, so context updates never fail the caller.
 */
package cn.melnorio.boot.logging.mdc;

import cn.melnorio.commons.lang.StringUtils;

import org.slf4j.MDC;

public class MdcUtils {

    /**
     * 放置映射对象
     *
     * @param key   key
     * @param value value
     */
    public static void set(String key, String value) {
        try {
            if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(key)) {
                MDC.put(key, value);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * 删除映射对象
     *
     * @param key key
     */
    public static void remove(String key) {
        try {
            if (StringUtils.isNotBlank(key)) {
                MDC.remove(key);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * 清空映射对象
     */
    public static void clear() {
        try {
            MDC.clear();
        } catch (Exception ignored) {
        }
    }


    /**
     * 获得映射对象
     *
     * @param key key
     * @return String
     */
    public static String get(String key) {
        try {
            if (StringUtils.isBlank(key)) {
                // A blank key and a failed lookup both give an empty string; otherwise the MDC
                // value goes through StringUtils.getValue.
                return "";
            }
            return StringUtils.getValue(MDC.get(key));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Private constructor allows only static use.
     */
    private MdcUtils() {
    }

}
