package cn.melnorio.boot.support;

import cn.melnorio.boot.autoconfigure.webmvc.validate.ValidationResult;
import cn.melnorio.boot.autoconfigure.webmvc.validate.Validations;
import cn.melnorio.commons.constants.enums.ApiStatusEnum;
import cn.melnorio.commons.lang.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * Helpers that wrap results in a status/message/data map, always sent with HTTP 200.
 */
public class BaseController {

    /**
     * 返回验证结果
     *
     * @param t   t
     * @param <T> t
     * @return ValidationResult
     */
    protected <T> ValidationResult validate(T t) {
        return Validations.validate(t);
    }

    /**
     * 返回错误消息或者没有错误
     *
     * @param t   t
     * @param <T> T
     * @return 没有错误返回null
     */
    protected <T> String validateHasError(T t) {
        ValidationResult result = Validations.validate(t);
        // Null means the object passed validation. Otherwise this is the collected error message.
        return result.hasErrors() ? result.getErrorMsg() : null;
    }


    /**
     * 构建返回对象
     *
     * @param status {@link ApiStatusEnum}
     * @param msg    msg
     * @param data   data
     * @return Map
     */
    public static Map<String, Object> buildResponseMap(String status, String msg, Object data) {
        // A blank status or message and null data are left out of the map, so clients must treat
        // missing keys as absent. The anonymous subclass has its own serialVersionUID because
        // HashMap is serializable.
        return new HashMap<String, Object>(16) {
            private static final long serialVersionUID = -976100386395992914L;

            {
                if (StringUtils.isNotBlank(status)) {
                    put("status", status);
                }
                if (StringUtils.isNotBlank(msg)) {
                    put("message", msg);
                }
                if (data != null) {
                    put("data", data);
                }
            }
        };
    }

    /**
     * 构建返回对象
     *
     * @param status {@link ApiStatusEnum}
     * @param msg    msg
     * @param data   data
     * @return ResponseEntity
     */
    protected ResponseEntity<Map<String, Object>> render(String status, String msg, Object data) {
        // The HTTP status is always 200. Failure is signalled only by the status field.
        return ResponseEntity.ok(buildResponseMap(status, msg, data));
    }

    //快速构建API返回

    /**
     * 返回失败
     *
     * @param message message
     * @return ResponseEntity
     */
    protected ResponseEntity<Map<String, Object>> fail(String message) {
        return render(ApiStatusEnum.FAILURE.getCode(), message, null);
    }

    /**
     * 成功返回data
     *
     * @param message message
     * @param data    data
     * @return ResponseEntity
     */
    protected ResponseEntity<Map<String, Object>> success(String message, Object data) {
        return render(ApiStatusEnum.SUCCESS.getCode(), message, data);
    }

    /**
     * 成功
     *
     * @param message message
     * @return ResponseEntity
     */
    protected ResponseEntity<Map<String, Object>> success(String message) {
        return render(ApiStatusEnum.SUCCESS.getCode(), message, null);
    }

}
