/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fluent builder of an insertion-ordered map; null values are kept.
 */
public class MapBuilder<K, V> {

    private final Map<K, V> map = new LinkedHashMap<>();

    public static <K, V> MapBuilder<K, V> newMap() {
        return new MapBuilder<>();
    }

    public static <K, V> MapBuilder<K, V> of(K key, V value) {
        return new MapBuilder<K, V>().put(key, value);
    }

    public MapBuilder<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }

    public Map<K, V> ok() {
        return map;
    }
}
