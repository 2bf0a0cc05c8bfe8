package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;

import org.springframework.core.Ordered;
import org.springframework.http.HttpInputMessage;

/**
 * @ 描述：API对外提交数据(作为服务器)或接收外部提交数据(作为调用者)加解密接入点
 * <p>执行顺序由{@link #getOrder()}确定
 */
public interface RestSecurityCustomizer extends Ordered {

    /**
     * 将请求进行解密处理
     *
     * @param securityKeys  加解密配置Key集合
     * @param originMessage 需进行解密的 HttpInputMessage
     * @return 解密处理后的HttpInputMessage
     * @throws CipherAdviceRuntimeException 解密失败
     */
    DecryptHttpInputMessage customizeDecryptRequest(WJeeProperties.Security.Api securityKeys, HttpInputMessage originMessage) throws CipherAdviceRuntimeException;

    /**
     * 将响应进行加密处理
     *
     * @param securityKeys 加解密配置Key集合
     * @param body         需进行加密的对象
     * @return 加密处理后的响应
     * @throws CipherAdviceRuntimeException 加密失败
     */
    Object customizeEncryptResponse(WJeeProperties.Security.Api securityKeys, Object body) throws CipherAdviceRuntimeException;

    /**
     * 自定义校验是否继续运行
     *
     * @param securityKeys 加解密配置Key集合
     * @param body         处理前的DTO Body
     * @param inputMessage DecryptHttpInputMessage
     * @return 是否可继续
     * @throws TokenAdviceRuntimeException Token校验异常
     */
    Boolean validate(WJeeProperties.Security.Api securityKeys, Object body, HttpInputMessage inputMessage) throws TokenAdviceRuntimeException;

}
