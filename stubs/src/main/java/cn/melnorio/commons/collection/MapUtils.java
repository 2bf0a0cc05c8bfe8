/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.collection;

import org.springframework.web.util.HtmlUtils;

import java.util.Map;

/**
 * Map helpers. getValue reads a value as trimmed text; like the request helpers, the short forms
 * HTML-escape it and give "" when it is absent.
 */
public class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static <K, V> MapBuilder<K, V> of(K key, V value) {
        return MapBuilder.of(key, value);
    }

    public static String getValue(Map<String, ?> map, String key) {
        return getValue(map, key, "");
    }

    public static String getValue(Map<String, ?> map, String key, String defaultValue) {
        return getValue(map, key, defaultValue, true);
    }

    public static String getValue(Map<String, ?> map, String key, String defaultValue, boolean isSafeHtml) {
        Object value = map == null || key == null ? null : map.get(key);
        if (value == null) {
            return defaultValue;
        }
        String result = String.valueOf(value).trim();
        return isSafeHtml ? HtmlUtils.htmlEscape(result) : result;
    }
}
