package cn.melnorio.boot.web;

import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.ICodeEnum;
import cn.melnorio.commons.lang.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * RestFul 响应消息对象
 *
 */
public class R<T> {

    /**
     * 实例属性
     */
    @Schema(name = "traceId", description = "跟踪ID", example = "xxx")
    private final String traceId;
    @Schema(name = "status", description = "状态码", example = "200")
    private final Integer status;
    @Schema(name = "message", description = "描述", example = "success")
    private final String message;
    @Schema(name = "data", description = "数据", example = "{}")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final T data;

    private R(Integer status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
        String mdcTraceId;
        try {
            mdcTraceId = MDC.get("TraceId");
        } catch (Exception e) {
            mdcTraceId = "";
        }
        this.traceId = StringUtils.getValue(mdcTraceId);
    }

    @JsonIgnore
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("status", this.status);
        map.put("message", this.message);
        map.put("data", this.data);
        if (StringUtils.isNotBlank(this.traceId)) {
            map.put("traceId", this.traceId);
        }
        return map;
    }

    /**
     * render result
     *
     * @param status status
     * @param <T>    data type
     * @return data type
     */
    public static <T> R<T> render(Integer status, String message, T data) {
        return new R<>(status, message, data);
    }

    /**
     * build ok data
     *
     * @param <T> data type
     * @return data type
     */
    public static <T> R<T> ok() {
        return render(ApiStatusEnum.SUCCESS.getCode(), ApiStatusEnum.SUCCESS.getMessage(), null);
    }

    /**
     * build ok data
     *
     * @param t   data
     * @param <T> data type
     * @return data type
     */
    public static <T> R<T> ok(T t) {
        return render(ApiStatusEnum.SUCCESS.getCode(), ApiStatusEnum.SUCCESS.getMessage(), t);
    }

    /**
     * build error data
     *
     * @param <T> data type
     * @return data type
     */
    public static <T> R<T> fail(ICodeEnum statusEnum) {
        return render(statusEnum.getCode(), statusEnum.getMessage(), null);
    }


    /**
     * build error data
     *
     * @param statusEnum error status enum
     * @param <T>        data type
     * @return data type
     */
    public static <T> R<T> fail(ApiStatusEnum statusEnum, T data) {
        return fail(statusEnum.getCode(), statusEnum.getWarnMsg(), data);
    }

    /**
     * build error data
     *
     * @param message message
     * @param <T>     data type
     * @return data type
     */
    public static <T> R<T> fail(String message) {
        return render(ApiStatusEnum.FAILURE_500.getCode(), message, null);
    }

    /**
     * build error data
     *
     * @param status  status
     * @param message message
     * @param <T>     data type
     * @return data type
     */
    public static <T> R<T> fail(Integer status, String message) {
        return render(status, message, null);
    }

    /**
     * build error data
     *
     * @param status  status
     * @param message message
     * @param data    data
     * @param <T>     data type
     * @return data type
     */
    public static <T> R<T> fail(Integer status, String message, T data) {
        return render(status, message, data);
    }


    public String getTraceId() {
        return traceId;
    }

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
