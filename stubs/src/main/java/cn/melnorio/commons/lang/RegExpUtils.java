/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.lang;

import org.apache.commons.lang3.StringUtils;

import java.net.URI;

public class RegExpUtils {

    private RegExpUtils() {
    }

    /**
     * Whether the URL's host is the domain or one of its sub-domains; false for a blank domain.
     */
    public static boolean isOfDomain(String url, String domain) {
        if (StringUtils.isAnyBlank(url, domain)) {
            return false;
        }
        String host = URI.create(url.trim()).getHost();
        String d = domain.trim().toLowerCase();
        return host != null && (host.equalsIgnoreCase(d) || host.toLowerCase().endsWith("." + d));
    }
}
