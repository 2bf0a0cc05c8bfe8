/*
 * Authentication failure type carrying only a message, so handlers can tell a failed login code
 * check apart by its class.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import org.springframework.security.core.AuthenticationException;

/**
 * 登录验证码校验失败
 */
public class RandomAuthenticationException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    public RandomAuthenticationException(String msg) {
        super(msg);
    }
}
