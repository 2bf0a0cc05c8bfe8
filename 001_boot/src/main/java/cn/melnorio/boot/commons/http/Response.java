/*
 * Immutable result envelope holding a status code string, a message and optional data. Instances
 * come only from the static factories, which take the code from ApiStatus SUCCESS or FAILURE.
 */
package cn.melnorio.boot.commons.http;

import cn.melnorio.boot.commons.enums.ApiStatus;

public class Response {
    private String status;
    private String message;
    private Object data;

    private Response(String status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    /**
     * A failure never carries data, so getData returns null.
     */
    public static Response fail(String message) {
        return new Response(ApiStatus.FAILURE.code, message, null);
    }

    public static Response success(String message, Object data) {
        return new Response(ApiStatus.SUCCESS.code, message, data);
    }

    public static Response success(String message) {
        return new Response(ApiStatus.SUCCESS.code, message, null);
    }
}
