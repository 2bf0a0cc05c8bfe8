/*
 * Decrypts an incoming JSON body that carries its ciphertext under either an RSA or an AES field
 * name, and encrypts outgoing bodies with the matching algorithm. customizeDecryptRequest records
 * which algorithm it used in ThreadLocalTemplate.THREAD_LOCAL_STRING. customizeEncryptResponse
 * reads that flag on the same thread to choose the algorithm for the reply, so decryption must run
 * before encryption for the two to match. Both methods wrap any failure in
 * CipherAdviceRuntimeException.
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
 * @description 默认实现
 */
public class DefaultBodyAdviceCustomizer implements BodyAdviceCustomizer {

    private static final Logger log = LoggerFactory.getLogger(DefaultBodyAdviceCustomizer.class);

    @Override
    public DecryptHttpInputMessage customizeDecryptRequest(WJeeProperties.Security.Api securityKeys, HttpInputMessage originMessage) {
        try {
            HttpHeaders headers = originMessage.getHeaders();
            String content = IOUtils.toString(originMessage.getBody(), Encoding.UTF8.getCode());
            // The whole body is read as UTF-8 and parsed into a string map, and only the two
            // configured field names are looked up in it.
            Map<String, String> encryptedParamMap = JacksonUtils.convertMap(content);

            String rsaParamName = securityKeys.getRsaParamName();
            String aesParamName = securityKeys.getAesParamName();
            String decryptJson;
            boolean isAES = false;
            // The RSA field is tried first and the AES field only when the RSA field is blank, so
            // a body carrying both is decrypted with RSA.
            String data = ParameterUtils.getValue(encryptedParamMap, rsaParamName, "");
            if (StringUtils.isBlank(data)) {
                isAES = true;
                data = ParameterUtils.getValue(encryptedParamMap, aesParamName, "");
            }

            // Fails when neither field has text; the resulting exception is wrapped below like any
            // other failure.
            Assert.isTrue(StringUtils.isNotBlank(data), "Encrypt Data Missing");

            if (isAES) {
                // The flag is set before decrypting, so it is recorded even if the decryption step
                // then throws.
                ThreadLocalTemplate.THREAD_LOCAL_STRING.set(YesNo.NO.getCode());
                decryptJson = AESUtils.decrypt(data, securityKeys.getAesKey());
            } else {
                ThreadLocalTemplate.THREAD_LOCAL_STRING.set(YesNo.YES.getCode());
                // RSA requests are decrypted with our private key, while the reply is later
                // encrypted with the peer's key from getTheirPublicKey.
                decryptJson = RSAUtils.decryptByPrivateKey(data, securityKeys.getPrivateKey());
            }

            // The original headers are kept and the plaintext becomes the new body, so the message
            // converter reads the decrypted JSON.
            return new DecryptHttpInputMessage(headers, IOUtils.toInputStream(decryptJson, Encoding.UTF8.getCode()));
        } catch (Exception e) {
            throw new CipherAdviceRuntimeException("DecryptRequest fail", e);
        }
    }

    @Override
    public Object customizeEncryptResponse(WJeeProperties.Security.Api securityKeys, Object body) {
        try {
            Map<String, Object> paramMap = Maps.newHashMap();
            // RSA is used only when YesNo.isYes accepts the flag left by customizeDecryptRequest;
            // otherwise AES is used.
            boolean isRsa = YesNo.isYes(ThreadLocalTemplate.THREAD_LOCAL_STRING.get());
            String respJson = JacksonUtils.toJson(body);
            if (isRsa) {
                paramMap.put(securityKeys.getRsaParamName(), RSAUtils.encryptByPublicKey(respJson, securityKeys.getTheirPublicKey()));
            } else {
                paramMap.put(securityKeys.getAesParamName(), AESUtils.encrypt(respJson, securityKeys.getAesKey()));
            }

            // The reply becomes a one-entry map keyed by the configured RSA or AES field name,
            // with the ciphertext as its value.
            return paramMap;
        } catch (Exception e) {
            throw new CipherAdviceRuntimeException("EncryptResponse fail!", e);
        }
    }

    @Override
    public Boolean validate(WJeeProperties.Security.Api securityKeys, Object body, HttpInputMessage inputMessage) throws TokenAdviceRuntimeException {
        // Always reports the token as invalid, so whenever this customizer is the one used,
        // afterBodyRead rejects every body that needs a token check.
        return false;
    }

    @Override
    public int getOrder() {
        // Lowest precedence is the Ordered value that sorts after all others.
        return Ordered.LOWEST_PRECEDENCE;
    }
}
