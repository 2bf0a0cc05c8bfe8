package cn.melnorio.boot.autoconfigure.security.api;

import org.springframework.core.Ordered;

/**
 * 第三方接口加解密与签名工具
 */
public interface SecurityApiHandler extends Ordered {

    /**
     * 请求原始密文
     * <p>
     * 1.权限认证
     * <p>
     * 2.解密（防密文篡改）
     * <p>
     * 3.验签，逆整形
     *
     * @param content 请求内容
     * @return 处理后的请求内容
     * @throws Exception 处理失败
     */
    String handleRequest(String content) throws Exception;

    /**
     * 返回原始密文
     * <p>
     * 1.正整形处理
     * <p>
     * 2.加签，加密
     * <p>
     * 3.请求头添加
     *
     * @param content 响应内容
     * @return 处理后的响应内容
     * @throws Exception 处理失败
     */
    String handleResponse(String content) throws Exception;

    /**
     * 认证Token验证
     *
     * @param token 认证Token
     * @return 是否通过
     * @throws Exception 验证失败
     */
    boolean handleVerifyToken(String token) throws Exception;
}
