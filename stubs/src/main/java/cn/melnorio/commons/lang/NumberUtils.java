/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lang;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Throws ArithmeticException when the value does not fit an int.
     */
    public static int longToInt(long value) {
        return Math.toIntExact(value);
    }
}
