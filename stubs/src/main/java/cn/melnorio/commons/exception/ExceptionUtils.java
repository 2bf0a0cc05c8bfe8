/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.exception;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The printed stack trace, cut to at most maxLength characters.
     */
    public static String getStackTrace(Throwable t, int maxLength) {
        String trace = org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
        return trace.length() > maxLength ? trace.substring(0, maxLength) : trace;
    }
}
