/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lang;

import java.util.UUID;

public class RandomUtils {

    private RandomUtils() {
    }

    /**
     * A random UUID with dashes.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * A random UUID without dashes.
     */
    public static String getUuid() {
        return getUUID().replace("-", "");
    }
}
