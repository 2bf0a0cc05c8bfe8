package cn.melnorio.boot.apis.crypto;

import org.springframework.core.Ordered;

public interface SecurityApiHandler extends Ordered {

    /**
     * 处理请求参数
     *
     * @param rawReqJson 当前请求原始参数
     * @return 封装后的参数
     */
    String handleRequest(String rawReqJson);

    /**
     * 处理返回值
     *
     * @param rawRepJson 当前返回原始参数
     * @return 封装后的参数
     */
    String handleResponse(String rawRepJson);

    /**
     * 认证Token校验
     *
     * @param token token
     * @return true通过 false拒绝
     */
    boolean handleVerifyToken(String token);


    /**
     * 分组
     *
     * @return Class
     */
    default Class<?> group() {
        return Void.class;
    }
}
