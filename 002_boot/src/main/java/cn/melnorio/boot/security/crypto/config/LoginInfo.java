package cn.melnorio.boot.security.crypto.config;

import lombok.Data;

/**
 * 已通过Token认证的登录信息, 存于请求属性 WJeeBootVar.Security.getLoginInfoKey(group)
 */
@Data
public class LoginInfo {
    /**
     * Token的subject
     */
    private String userId;
}
