/*
 * Pluggable handler that unwraps incoming request JSON, wraps outgoing response JSON and verifies
 * access tokens.
 */
package cn.melnorio.boot.security.api;

import org.springframework.core.Ordered;

/**
 * 自定义加解密处理器
 **/
public interface SecurityApiHandler extends Ordered {

    String handleRequest(String rawReqJson) throws Exception;

    String handleResponse(String rspJson) throws Exception;

    /**
     * Token 验证
     */
    boolean handleVerifyToken(String token) throws Exception;
}
