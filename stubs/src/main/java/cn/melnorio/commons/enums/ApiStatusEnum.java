/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.enums;

import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.ICodeEnum;

/**
 * API result statuses; the 4xx/5xx codes are their HTTP numbers.
 */
public enum ApiStatusEnum implements ICodeEnum {
    SUCCESS(200, "success", "操作成功"),
    FAILURE(1, "failure", "系统繁忙,请稍后再试"),
    FAILURE_400(400, "请求参数错误", "请求参数错误"),
    FAILURE_401(401, "认证失败", "请重新登录"),
    FAILURE_403(403, "无访问权限", "无访问权限"),
    FAILURE_403_DOMAIN(4031, "请通过内部域名访问", "无访问权限"),
    FAILURE_415(415, "不支持的媒体类型", "请求格式不正确"),
    FAILURE_429(429, "请求过于频繁", "操作太频繁,请稍后再试"),
    FAILURE_500(500, "系统异常", "系统繁忙,请稍后再试"),
    FAILURE_ENCRYPT(5001, "数据加密失败", "系统繁忙,请稍后再试"),
    FAILURE_SIGN(4001, "签名校验失败", "签名错误");

    private final Integer code;
    private final String message;
    private final String warnMsg;

    ApiStatusEnum(Integer code, String message, String warnMsg) {
        this.code = code;
        this.message = message;
        this.warnMsg = warnMsg;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * The text shown to a user.
     */
    public String getWarnMsg() {
        return warnMsg;
    }

    public BizException toEx() {
        return new BizException(this);
    }
}
