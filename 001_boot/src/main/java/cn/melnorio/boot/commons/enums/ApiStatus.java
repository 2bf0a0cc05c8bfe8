/*
 * Service response status, with code "0" for success and "1" for failure plus a description.
 */
package cn.melnorio.boot.commons.enums;

/**
 * 服务响应状态
 */
public enum ApiStatus {

    SUCCESS("0", "成功"), FAILURE("1", "失败"),

    ;

    public String code;
    public String desc;


    ApiStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
