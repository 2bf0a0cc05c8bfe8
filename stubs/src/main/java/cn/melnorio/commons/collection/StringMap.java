/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.collection;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;

/**
 * A mutable map of text values.
 */
public class StringMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * A new, empty and mutable map.
     */
    public static StringMap emptyMap() {
        return new StringMap();
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }
}
