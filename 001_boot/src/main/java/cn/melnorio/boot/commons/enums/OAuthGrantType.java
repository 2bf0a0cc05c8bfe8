/*
 * OAuth 2 grant types. code holds the standard grant_type value and name holds a readable
 * description, separate from the enum's name() method.
 */
package cn.melnorio.boot.commons.enums;

/**
 * OAuthGrantType
 */
public enum OAuthGrantType {

    AUTHORIZATION_CODE("authorization_code", "授权码模式"),

    PASSWORD("password", "密码模式"),

    CLIENT_CREDENTIALS("client_credentials", "客户端模式"),

    IMPLICIT("implicit", "简化模式"),

    REFRESH_TOKEN("refresh_token", "刷新AccessToken模式"),

    ;


    public String code;
    public String name;

    OAuthGrantType(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
