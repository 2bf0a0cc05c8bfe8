/*
 * Decrypts and verifies RSA-wrapped API requests, and encrypts and signs the responses, using
 * per-appKey configs supplied at construction. handleRequest checks the envelope fields and
 * timestamp, verifies the signature with the app's MD5 secret, unwraps the AES key with its own
 * private key and decrypts bizData. It then saves appKey, version and device data in the request
 * context. handleResponse must run later on the same request, since it reads that context to pick
 * the config; it encrypts with a fresh AES key wrapped by the third party's public key.
 */
package cn.melnorio.boot.security.crypto.handler.impl;

import cn.melnorio.boot.annotation.RsaApi;
import cn.melnorio.boot.security.crypto.config.RsaHandlerConfig;
import cn.melnorio.boot.security.crypto.handler.SecurityApiHandlerAdapter;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.collection.StringMap;
import cn.melnorio.commons.collection.Tuple2;
import cn.melnorio.commons.constants.Vars;
import cn.melnorio.commons.crypto.AesUtils;
import cn.melnorio.commons.crypto.RsaUtils;
import cn.melnorio.commons.domain.SignBody;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.lang.RandomUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * SimpleRsaApiHandlerImpl
 */
public class SimpleRsaApiHandlerImpl extends SecurityApiHandlerAdapter {

    /**
     * 初始化时放入的配置
     */
    private final Map<String, RsaHandlerConfig> rasConfigs = new HashMap<>();

    /**
     * Starts with no configs, so every appKey lookup fails unless configs are given through the
     * other constructor.
     */
    public SimpleRsaApiHandlerImpl() {
        this(new HashMap<>());
    }

    public SimpleRsaApiHandlerImpl(Map<String, RsaHandlerConfig> configs) {
        rasConfigs.putAll(configs);
    }

    /**
     * Fails through Asserts, rather than returning null, when the key is blank or has no config.
     */
    public RsaHandlerConfig getHandlerConfig(String appKey) {
        Asserts.isTrue(StringUtils.isNotBlank(appKey), "AppKey不能空");
        RsaHandlerConfig rsaHandlerConfig = rasConfigs.get(appKey);
        Asserts.notNull(rsaHandlerConfig, "无法识别的AppKey");
        return rsaHandlerConfig;
    }

    @Override
    public Tuple2<String, String> handleRequest(String rawReqJson) {
        if (StringUtils.isBlank(rawReqJson)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        Map<String, String> rawBodyMap = JacksonUtils.convertMap(rawReqJson);
        if (MapUtils.isEmpty(rawBodyMap)) {
            throw ApiStatusEnum.FAILURE_400.toEx();
        }
        HttpServletRequest request = SpringUtils.getRequest();
        // Envelope fields other than secretKey, sign and bizData may come from the body or, when
        // blank there, from a header of the same name.
        String appKey = getParamValue(request, rawBodyMap, "appKey");
        Asserts.notBlank(appKey, "AppKey不能为空");

        String version = getParamValue(request, rawBodyMap, "version");
        Asserts.notBlank(version, "版本号不能为空");
        String nonStr = getParamValue(request, rawBodyMap, "nonStr");
        Asserts.notBlank(nonStr, "随机串不能为空");

        String timestamp = getParamValue(request, rawBodyMap, "timestamp");
        // The timestamp is in seconds and must lie within TIME_VALID_LIMIT of the server clock in
        // either direction. If the limit were 300, a timestamp 301 seconds behind or ahead would
        // be rejected, while exactly 300 passes.
        Asserts.isTrue(StringUtils.isNumeric(timestamp), "时间戳不能为空");
        Long timestampLong = Long.parseLong(timestamp);
        Long current = System.currentTimeMillis() / 1000;
        if (current > timestampLong && (current - timestampLong) > Vars.TIME_VALID_LIMIT.intValue()) {
            throw new BizException(400, "请校正您的系统时间");
        }
        if (timestampLong > current && (timestampLong - current) > Vars.TIME_VALID_LIMIT.intValue()) {
            throw new BizException(400, "请校正您的系统时间");
        }

        String device = getParamValue(request, rawBodyMap, "device");
        Asserts.notBlank(device, "设备类型不能为空");
        String deviceNo = getParamValue(request, rawBodyMap, "deviceNo");

        String bizData = MapUtils.getValue(rawBodyMap, "bizData", null, false);
        Asserts.notBlank(bizData, "业务参数不能为空");

        String secretKey = MapUtils.getValue(rawBodyMap, "secretKey");
        Asserts.notBlank(secretKey, "密钥KEY不能为空");

        String sign = MapUtils.getValue(rawBodyMap, "sign");
        Asserts.notBlank(sign, "业务参数不能为空");

        // The token is set on the signed body under the token field name, but it is not validated
        // here.
        String token = getParamValue(request, rawBodyMap, getTokenField());

        SignBody signBody = new SignBody()
                .setAppKey(appKey)
                .setVersion(version).setTimestamp(timestamp).setNonStr(nonStr)
                .setDevice(device).setDeviceNo(deviceNo).setSecretKey(secretKey).setBizData(bizData)
                .setToken(getTokenField(), token)
                .setSign(sign);

        RsaHandlerConfig rsaHandlerConfig = getHandlerConfig(appKey);
        // A config without an MD5 secret is refused, because the signature cannot be verified
        // without it.
        if (rsaHandlerConfig == null || StringUtils.isBlank(rsaHandlerConfig.getMd5Secret())) {
            throw new BizException(400, "未找到对应的AppKey配置");
        }

        // The signature is verified before any decryption, so a tampered body is refused without
        // touching the private key.
        signBody.verifySign(rsaHandlerConfig.getMd5Secret(), "sign", sign);
        // aes密钥
        String aesSecret = RsaUtils.decryptByPrivateKey(secretKey, rsaHandlerConfig.getSelfPrivateKey());
        // 解密业务参数
        String rawBizData = AesUtils.decrypt(bizData, aesSecret);

        // Only these four values reach handleResponse; nonStr and timestamp are generated anew
        // there.
        StringMap apiContext = StringMap.emptyMap();
        apiContext.put("appKey", appKey);
        apiContext.put("version", version);
        apiContext.put("device", device);
        apiContext.put("deviceNo", deviceNo);
        setContext(request, apiContext);
        // Returns the decrypted business JSON and the token for the caller to verify.
        return Tuple2.of(rawBizData, token);
    }

    @Override
    public String handleResponse(String rawRepJson) {
        try {
            HttpServletRequest request = SpringUtils.getRequest();

            // If handleRequest did not run on this request, the context is empty, and the blank
            // appKey makes getHandlerConfig fail.
            StringMap context = getContext(request);
            String appKey = context.get("appKey", "");
            RsaHandlerConfig rsaHandlerConfig = getHandlerConfig(appKey);
            if (rsaHandlerConfig == null) {
                throw new BizException(400, "未找到对应的AppId配置");
            }

            // A new AES key is made for each response, so only the holder of the private key
            // matching thirdPublicKey can unwrap secretKey to read bizData.
            String aesKey = AesUtils.newAesKey();
            SignBody signBody = new SignBody();
            signBody.setVersion(context.get("version", ""));
            signBody.setAppKey(appKey);
            signBody.setNonStr(RandomUtils.getUuid());
            signBody.setDevice(context.get("device", ""));
            signBody.setDeviceNo(context.get("deviceNo", ""));
            signBody.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            signBody.setBizData(AesUtils.encrypt(rawRepJson, aesKey));
            signBody.setSecretKey(RsaUtils.encryptByPublicKey(aesKey, rsaHandlerConfig.getThirdPublicKey()));
            signBody.setToken(getTokenField(), "");
            // Signing runs after all fields are set, so it sees their final values.
            signBody.sign("sign", rsaHandlerConfig.getMd5Secret());
            return JacksonUtils.toJson(signBody);
        } catch (BusinessException | BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException("handleResponse fail", e);
        }
    }

    @Override
    public int getOrder() {
        // Uses the highest order value, so under Ordered sorting this handler comes after any
        // handler left at the default 0.
        return Integer.MAX_VALUE;
    }

    @Override
    public Class<? extends Annotation> group() {
        return RsaApi.class;
    }

}
