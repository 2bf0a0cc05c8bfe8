/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.constants.enums;

/**
 * API result statuses of 001_boot: text codes ("0" success, "1" failure, 4xx/5xx their HTTP
 * numbers), each with the text shown to a user.
 */
public enum ApiStatusEnum {
    SUCCESS("0", "操作成功"),
    FAILURE("1", "系统繁忙,请稍后再试"),
    FAILURE_400("400", "请求参数错误"),
    FAILURE_401("401", "请重新登录"),
    FAILURE_403("403", "无访问权限"),
    FAILURE_415("415", "请求格式不正确"),
    FAILURE_429("429", "操作太频繁,请稍后再试"),
    FAILURE_500("500", "系统繁忙,请稍后再试"),
    FAILURE_DECRYPT("4002", "数据解密失败"),
    FAILURE_DOC_DUMMY_CIPHER("4003", "文档模拟加密失败");

    private final String code;
    private final String warnMsg;

    ApiStatusEnum(String code, String warnMsg) {
        this.code = code;
        this.warnMsg = warnMsg;
    }

    public String getCode() {
        return code;
    }

    public String getWarnMsg() {
        return warnMsg;
    }
}
