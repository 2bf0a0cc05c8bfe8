/*
 * Pairs each OAuth 2 grant type string sent by clients (code) with a Chinese description (name).
 * Both are public final fields read directly, and there is no lookup from a code to its constant.
 */
package cn.melnorio.boot.security.overrides;

public enum OAuthGrantTypeEnum {
    AUTHORIZATION_CODE("authorization_code", "授权码模式"),
    PASSWORD("password", "密码模式"),
    CLIENT_CREDENTIALS("client_credentials", "客户端模式"),
    IMPLICIT("implicit", "简化模式"),
    REFRESH_TOKEN("refresh_token", "刷新AccessToken模式");

    public final String code;
    public final String name;

    OAuthGrantTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
