/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.extra.lang;

/**
 * JSON helpers of the newer code: those of cn.melnorio.commons.lang.JacksonUtils and the two below.
 */
public class JacksonUtils extends cn.melnorio.commons.lang.JacksonUtils {

    private JacksonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> clz) {
        return convertObj(json, clz);
    }

    /**
     * JSON for a log line; never throws (falls back to the value's text).
     */
    public static String toJsonLog(Object value) {
        try {
            return toJson(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }
}
