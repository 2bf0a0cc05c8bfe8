package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;

import org.springframework.core.Ordered;
import org.springframework.http.HttpInputMessage;

/**
 * @description 拦截器逻辑处理，可自定义扩展增强
 */
public interface BodyAdviceCustomizer extends Ordered {

    /**
     * 请求数据解密
     *
     * @param securityKeys
     * @param originMessage
     * @return
     * @throws CipherAdviceRuntimeException
     */
    DecryptHttpInputMessage customizeDecryptRequest(WJeeProperties.Security.Api securityKeys, HttpInputMessage originMessage)
            throws CipherAdviceRuntimeException;

    /**
     * 返回数据加密
     *
     * @param securityKeys
     * @param body
     * @return
     * @throws CipherAdviceRuntimeException
     */
    Object customizeEncryptResponse(WJeeProperties.Security.Api securityKeys, Object body)
            throws CipherAdviceRuntimeException;

    /**
     * 验证会话令牌
     *
     * @param securityKeys
     * @param body
     * @param inputMessage
     * @return
     * @throws TokenAdviceRuntimeException
     */
    Boolean validate(WJeeProperties.Security.Api securityKeys, Object body, HttpInputMessage inputMessage) throws TokenAdviceRuntimeException;
}
