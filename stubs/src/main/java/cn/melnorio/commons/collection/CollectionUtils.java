/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Null-safe collection helpers. Tokens are trimmed and empty ones dropped; the delimiters are a
 * set of characters, e.g. ",; \t\n".
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static List<String> tokenizeToList(String str, String delimiters) {
        return new ArrayList<>(Arrays.asList(org.springframework.util.StringUtils.tokenizeToStringArray(str, delimiters, true, true)));
    }

    public static Set<String> tokenizeToSet(String str, String delimiters) {
        return new LinkedHashSet<>(tokenizeToList(str, delimiters));
    }

    /**
     * Comma-separated values, trimmed, each kept once in its first place.
     */
    public static String[] tokenizeToUniqueArray(String str) {
        return tokenizeToSet(str, ",").toArray(new String[0]);
    }

    public static boolean containsIgnoreCase(Collection<String> collection, String value) {
        return collection != null && collection.stream().anyMatch(s -> s != null && s.equalsIgnoreCase(value));
    }
}
