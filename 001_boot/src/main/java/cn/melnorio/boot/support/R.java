package cn.melnorio.boot.support;

import cn.melnorio.commons.constants.enums.ApiStatusEnum;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 接口返回体：status/message/data，与 BaseController.buildResponseMap 相同，空值不输出
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class R<T> {

    private String status;

    private String message;

    private T data;

    public static <T> R<T> render(String status, String message, T data) {
        R<T> r = new R<>();
        r.setStatus(status);
        r.setMessage(message);
        r.setData(data);
        return r;
    }

    public static R<?> fail(ApiStatusEnum statusEnum) {
        return render(statusEnum.getCode(), statusEnum.getWarnMsg(), null);
    }

    public static R<?> fail(ApiStatusEnum statusEnum, String message) {
        return render(statusEnum.getCode(), message, null);
    }

    public static R<?> fail(String status, String message) {
        return render(status, message, null);
    }

    public static R<?> fail(Integer status, String message) {
        return render(status == null ? null : String.valueOf(status), message, null);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
