/*
 * Lists OAuth2 grant types, pairing each grant_type code with a Chinese display name. Both fields
 * are public and non-final.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

public enum OAuthGrantTypeEnum {
    AUTHORIZATION_CODE("authorization_code", "授权码模式"),
    PASSWORD("password", "密码模式"),
    CLIENT_CREDENTIALS("client_credentials", "客户端模式"),
    IMPLICIT("implicit", "简化模式"),
    REFRESH_TOKEN("refresh_token", "刷新AccessToken模式");

    public String code;
    public String name;

    OAuthGrantTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
