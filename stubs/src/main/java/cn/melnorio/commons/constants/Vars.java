/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.constants;

public class Vars {

    private Vars() {
    }

    /**
     * Allowed difference, in seconds, between a request's timestamp and this server's clock.
     */
    public static final Long TIME_VALID_LIMIT = 300L;
}
