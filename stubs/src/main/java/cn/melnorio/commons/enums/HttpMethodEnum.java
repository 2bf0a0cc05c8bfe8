/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.enums;

public enum HttpMethodEnum {
    GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE;

    public boolean isMatch(String method) {
        return name().equalsIgnoreCase(method);
    }
}
