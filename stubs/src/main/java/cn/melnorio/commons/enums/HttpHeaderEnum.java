/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.enums;

public enum HttpHeaderEnum {
    AUTHORIZATION("Authorization"),
    TRACE_ID("TraceId"),
    ORIGIN("Origin"),
    CONTENT_TYPE("Content-Type"),
    ACCESS_CONTROL_REQUEST_METHOD("Access-Control-Request-Method"),
    ACCESS_CONTROL_ALLOW_ORIGIN("Access-Control-Allow-Origin"),
    ACCESS_CONTROL_ALLOW_CREDENTIALS("Access-Control-Allow-Credentials");

    private final String code;

    HttpHeaderEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
