/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lang.html;

public class HtmlUtils {

    private HtmlUtils() {
    }

    public static String htmlEscape(String value) {
        return value == null ? null : org.springframework.web.util.HtmlUtils.htmlEscape(value);
    }
}
