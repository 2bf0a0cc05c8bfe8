/*
 * Verifies signed, unencrypted API requests and signs the responses, with one shared secret per
 * appKey supplied at construction. handleRequest checks the envelope fields and timestamp,
 * verifies the signature with the app's secret and passes bizData on as received, storing appKey
 * and version as request attributes. handleResponse reads those attributes back on the same
 * request, falling back to fixed defaults when they are absent, and signs the response body with
 * the matching secret.
 */
package cn.melnorio.boot.security.crypto.handler.impl;

import cn.melnorio.boot.annotation.SignApi;
import cn.melnorio.boot.security.crypto.handler.SecurityApiHandlerAdapter;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.collection.Tuple2;
import cn.melnorio.commons.constants.Vars;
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
 * SimpleSignApiHandlerHandlerImpl
 *
 */
public class SimpleSignApiHandlerHandlerImpl extends SecurityApiHandlerAdapter {


    /**
     * 初始化时放入的配置
     */
    private final Map<String, String> appKeyConfig = new HashMap<>();

    /**
     * With no entries, every request fails at the secret lookup.
     */
    public SimpleSignApiHandlerHandlerImpl() {
        this(new HashMap<>());
    }

    public SimpleSignApiHandlerHandlerImpl(Map<String, String> appKeyConfig) {
        this.appKeyConfig.putAll(appKeyConfig);
    }

    /**
     * Returns null for an unknown key, so callers check for a blank result themselves.
     */
    public String getHandlerConfig(String appKey) {
        return appKeyConfig.get(appKey);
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
        // Only appKey, device and deviceNo fall back to headers; version, nonStr, timestamp,
        // bizData, sign and the token come from the body alone.
        String appKey = MapUtils.getValue(rawBodyMap, "appKey");
        if (StringUtils.isBlank(appKey)) {
            //放在header中
            appKey = request.getHeader("appKey");
        }
        if (StringUtils.isBlank(appKey)) {
            throw new BizException(400, "AppId不能为空");
        }

        String version = MapUtils.getValue(rawBodyMap, "version");
        Asserts.notBlank(version, "版本号不能为空");
        String nonStr = MapUtils.getValue(rawBodyMap, "nonStr");
        Asserts.notBlank(nonStr, "随机串不能为空");
        String device = MapUtils.getValue(rawBodyMap, "device");
        if (StringUtils.isBlank(device)) {
            device = request.getHeader("device");
        }
        Asserts.notBlank(device, "设备类型不能为空");
        String deviceNo = MapUtils.getValue(rawBodyMap, "deviceNo");
        if (StringUtils.isBlank(deviceNo)) {
            // deviceNo is optional and may stay blank if neither source has it.
            deviceNo = request.getHeader("deviceNo");
        }

        String timestamp = MapUtils.getValue(rawBodyMap, "timestamp");
        // The timestamp, in seconds, must be within TIME_VALID_LIMIT of server time in either
        // direction; a missing or non-numeric value fails the assertion before parsing.
        Asserts.isTrue(StringUtils.isNumeric(timestamp), "时间戳不能为空");
        Long timestampLong = Long.parseLong(timestamp);
        Long current = System.currentTimeMillis() / 1000;
        if (current > timestampLong && (current - timestampLong) > Vars.TIME_VALID_LIMIT.intValue()) {
            throw new BizException(400, "请校正您的系统时间");
        }
        if (timestampLong > current && (timestampLong - current) > Vars.TIME_VALID_LIMIT.intValue()) {
            throw new BizException(400, "请校正您的系统时间");
        }

        String bizData = MapUtils.getValue(rawBodyMap, "bizData", null, false);
        Asserts.notBlank(bizData, "业务参数不能为空");
        String sign = MapUtils.getValue(rawBodyMap, "sign");
        Asserts.notBlank(sign, "业务参数不能为空");
        String token = MapUtils.getValue(rawBodyMap, getTokenField());


        SignBody signBody = new SignBody()
                .setVersion(version).setAppKey(appKey).setTimestamp(timestamp).setNonStr(nonStr)
                .setBizData(bizData).setToken(getTokenField(), token)
                .setDevice(device).setDeviceNo(deviceNo)
                .setSign(sign);

        // The secret is looked up only after all fields are checked, so malformed requests fail
        // before the appKey is matched.
        String appSecret = getHandlerConfig(appKey);
        if (StringUtils.isBlank(appSecret)) {
            throw new BizException(400, "未找到对应的AppKey配置");
        }

        // bizData is not decrypted; it is covered by the signature check and returned as received.
        signBody.verifySign(appSecret, "sign", sign);

        // These attributes, keyed by SignApi's class name, are the only state handleResponse gets
        // from the request.
        request.setAttribute(group().getName() + "_" + "appKey", appKey);
        request.setAttribute(group().getName() + "_" + "version", version);

        return Tuple2.of(bizData, token);
    }

    @Override
    public String handleResponse(String rawRepJson) {
        try {
            HttpServletRequest request = SpringUtils.getRequest();
            Object appKeyObj = request.getAttribute(group().getName() + "_" + "appKey");
            Object versionObj = request.getAttribute(group().getName() + "_" + "version");
            // The defaults apply when handleRequest stored no values on this request; the default
            // appKey still needs a configured secret, or the call fails.
            String version = "1.0";
            String appKey = "wjee";
            if (appKeyObj instanceof String) {
                appKey = (String) appKeyObj;
            }
            if (versionObj instanceof String) {
                version = (String) versionObj;
            }

            String appSecret = getHandlerConfig(appKey);
            if (StringUtils.isBlank(appSecret)) {
                throw new BizException(400, "未找到对应的AppKey配置");
            }

            SignBody signBody = new SignBody();
            signBody.setVersion(version);
            signBody.setAppKey(appKey);
            // A fresh nonce and the current timestamp are generated for each response rather than
            // copied from the request.
            signBody.setNonStr(RandomUtils.getUuid());
            signBody.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            // signed, not encrypted: a sign API shares no key to decrypt with (as its request)
            signBody.setBizData(rawRepJson);
            signBody.setToken(getTokenField(), "");
            // Signing runs after every field is set and uses the same secret that verified the
            // request.
            signBody.sign("sign", appSecret);
            return JacksonUtils.toJson(signBody);
        } catch (BusinessException | BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException("handleResponse fail", e);
        }
    }

    @Override
    public int getOrder() {
        // Uses the largest order value, which places this handler after any that keep the default
        // 0.
        return Integer.MAX_VALUE;
    }

    @Override
    public Class<? extends Annotation> group() {
        return SignApi.class;
    }

}
