/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lang;

import org.springframework.util.AntPathMatcher;

public class PathUtils {

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    private PathUtils() {
    }

    public static boolean antMatches(String pattern, String path) {
        return pattern != null && path != null && MATCHER.match(pattern, path);
    }
}
