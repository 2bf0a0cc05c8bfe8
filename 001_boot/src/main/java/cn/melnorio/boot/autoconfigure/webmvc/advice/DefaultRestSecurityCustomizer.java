/*
 * Default customizer that decrypts an incoming JSON body and encrypts the outgoing one, choosing
 * RSA or AES by which configured field the request carried. Decryption records the choice in
 * ThreadLocalTemplate.THREAD_LOCAL_STRING, and encryption on the same thread reads it back, so a
 * response is encrypted the same way its request arrived. validate returns false by default. The
 * lowest-precedence order sorts any customizer with a smaller order value ahead of this one.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.async.ThreadLocalTemplate;
import cn.melnorio.boot.commons.encrypt.AESUtils;
import cn.melnorio.boot.commons.encrypt.RSAUtils;
import cn.melnorio.boot.commons.enums.Encoding;
import cn.melnorio.boot.commons.enums.YesNo;
import cn.melnorio.boot.commons.io.IOUtils;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.commons.string.ParameterUtils;
import cn.melnorio.boot.commons.string.StringUtils;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.util.Assert;

/**
 * @ 描述：RSA/AES加解密默认定制
 */
public class DefaultRestSecurityCustomizer implements RestSecurityCustomizer {

    private static final Logger log = LoggerFactory.getLogger(DefaultRestSecurityCustomizer.class);

    /**
     * 将请求进行解密处理，RSA参数使用私钥解密，否则使用AES密钥解密
     *
     * @param securityKeys  加解密配置Key集合
     * @param originMessage 需进行解密的 HttpInputMessage
     * @return 解密处理后的HttpInputMessage
     * @throws CipherAdviceRuntimeException 解密失败
     */
    @Override
    public DecryptHttpInputMessage customizeDecryptRequest(WJeeProperties.Security.Api securityKeys, HttpInputMessage originMessage) throws CipherAdviceRuntimeException {
        try {
            HttpHeaders headers = originMessage.getHeaders();
            // The whole body stream is consumed here, which is why a new message with the
            // decrypted text is built at the end.
            String content = IOUtils.toString(originMessage.getBody(), Encoding.UTF8.getCode());
            Map<String, String> encryptedParamMap = JacksonUtils.convertMap(content);
            // 敏感数据加解密
            String rsaParamName = securityKeys.getRsaParamName();
            String aesParamName = securityKeys.getAesParamName();
            boolean isAES = false;
            // The RSA field is tried first, and the AES field is read only when it is missing or
            // blank, so a body carrying both is treated as RSA.
            String data = ParameterUtils.getValue(encryptedParamMap, rsaParamName, "");
            if (StringUtils.isBlank(data)) {
                isAES = true;
                data = ParameterUtils.getValue(encryptedParamMap, aesParamName, "");
            }
            // When neither field has data, this throws IllegalArgumentException, which the catch
            // wraps into CipherAdviceRuntimeException like every other failure here.
            Assert.isTrue(StringUtils.isNotBlank(data), "Encrypt Data Missing");
            String decryptJson;
            if (isAES) {
                // The flag is set before decryption, so it reflects the chosen scheme even if
                // decryption then fails.
                ThreadLocalTemplate.THREAD_LOCAL_STRING.set(YesNo.NO.getCode());
                decryptJson = AESUtils.decrypt(data, securityKeys.getAesKey());
            } else {
                ThreadLocalTemplate.THREAD_LOCAL_STRING.set(YesNo.YES.getCode());
                // RSA data is decrypted with our private key, while the response later uses their
                // public key.
                decryptJson = RSAUtils.decryptByPrivateKey(data, securityKeys.getPrivateKey());
            }
            // The original headers are reused, with the decrypted JSON as the new UTF-8 body
            // stream.
            return new DecryptHttpInputMessage(headers, IOUtils.toInputStream(decryptJson, Encoding.UTF8.getCode()));
        } catch (Exception e) {
            throw new CipherAdviceRuntimeException("DecryptRequest fail", e);
        }
    }

    /**
     * 将响应进行加密处理，请求为RSA时使用对方公钥加密，否则使用AES密钥加密
     *
     * @param securityKeys 加解密配置Key集合
     * @param body         需进行加密的对象
     * @return 加密处理后的响应
     * @throws CipherAdviceRuntimeException 加密失败
     */
    @Override
    public Object customizeEncryptResponse(WJeeProperties.Security.Api securityKeys, Object body) throws CipherAdviceRuntimeException {
        try {
            Map<String, Object> paramMap = Maps.newHashMap();
            // Reads the flag set by customizeDecryptRequest on this thread; a yes flag means the
            // request arrived as RSA, and anything else selects AES.
            boolean isRsa = YesNo.isYes(ThreadLocalTemplate.THREAD_LOCAL_STRING.get());
            // The body is serialized to JSON before encryption, and the result becomes a
            // single-entry map keyed by the same field name the request used.
            String respJson = JacksonUtils.toJson(body);
            if (isRsa) {
                paramMap.put(securityKeys.getRsaParamName(), RSAUtils.encryptByPublicKey(respJson, securityKeys.getTheirPublicKey()));
            } else {
                paramMap.put(securityKeys.getAesParamName(), AESUtils.encrypt(respJson, securityKeys.getAesKey()));
            }
            return paramMap;
        } catch (Exception e) {
            // Serialization and cipher failures are all wrapped, so RestSecurityExceptionAdvice
            // answers them with one failure message.
            throw new CipherAdviceRuntimeException("EncryptResponse fail!", e);
        }
    }

    /**
     * 自定义校验是否继续运行(默认不进行任何校验)
     *
     * @param securityKeys 加解密配置Key集合
     * @param body         处理前的DTO Body
     * @param inputMessage DecryptHttpInputMessage
     * @return 是否可继续
     * @throws TokenAdviceRuntimeException Token校验异常
     */
    @Override
    public Boolean validate(WJeeProperties.Security.Api securityKeys, Object body, HttpInputMessage inputMessage) throws TokenAdviceRuntimeException {
        // 需要其他验证逻辑，可自行继承处理
        return false;
    }

    /**
     * 默认优先级最低
     */
    @Override
    public int getOrder() {
        // The largest int, so OrderComparator sorts this customizer after every customizer with a
        // smaller order.
        return Ordered.LOWEST_PRECEDENCE;
    }

}
