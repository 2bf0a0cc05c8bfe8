package cn.melnorio.boot.security.sapi;

import org.springframework.core.Ordered;

/**
 * 解密
 */
public interface SecurityApiHandler extends Ordered {

    /**
     * 处理请求
     *
     * @param rawReqJson 原始请求Json
     * @return json
     * @throws Exception 异常
     */
    String handleRequest(String rawReqJson) throws Exception;

    /**
     * 处理响应
     *
     * @param respJson 原始响应Json
     * @return json
     * @throws Exception 异常
     */
    String handleResponse(String respJson) throws Exception;

    /**
     * 校验token
     *
     * @param token token
     * @return true or false
     * @throws Exception 异常
     */
    boolean handleVerifyToken(String token) throws Exception;
}
