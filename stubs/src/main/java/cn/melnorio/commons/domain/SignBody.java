/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.domain;

import cn.melnorio.commons.collection.StringMap;
import cn.melnorio.commons.enums.ApiStatusEnum;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A signed API envelope: a JSON object of text fields.
 * <p>
 * Wire format, used by every signer and checker:
 * <ul>
 * <li>sign = MD5, lower-case hex, of the non-blank fields except the sign field, sorted by name,
 * written as k=v joined by "&amp;", then "&amp;key=" and the shared secret, in UTF-8; e.g.
 * appKey=a&amp;bizData=b&amp;nonStr=n&amp;timestamp=1&amp;version=1.0&amp;key=secret.</li>
 * <li>bizData is AES/ECB/PKCS5Padding cipher text (AesUtils); the AES key is Base64 of 16
 * random bytes, sent as secretKey encrypted by RSA/ECB/PKCS1Padding (RsaUtils).</li>
 * <li>Keys (X.509 public, PKCS#8 private) and cipher texts are Base64.</li>
 * </ul>
 */
public class SignBody extends StringMap {

    private static final long serialVersionUID = 1L;

    public SignBody setAppKey(String appKey) {
        return set("appKey", appKey);
    }

    public SignBody setVersion(String version) {
        return set("version", version);
    }

    public SignBody setTimestamp(String timestamp) {
        return set("timestamp", timestamp);
    }

    public SignBody setNonStr(String nonStr) {
        return set("nonStr", nonStr);
    }

    public SignBody setDevice(String device) {
        return set("device", device);
    }

    public SignBody setDeviceNo(String deviceNo) {
        return set("deviceNo", deviceNo);
    }

    public SignBody setSecretKey(String secretKey) {
        return set("secretKey", secretKey);
    }

    public SignBody setBizData(String bizData) {
        return set("bizData", bizData);
    }

    public SignBody setSign(String sign) {
        return set("sign", sign);
    }

    public SignBody setToken(String tokenField, String token) {
        return set(tokenField, token);
    }

    /**
     * Signs the other fields with the secret and stores the result under signField.
     */
    public SignBody sign(String signField, String secret) {
        return set(signField, signOf(signField, secret));
    }

    /**
     * Throws FAILURE_SIGN unless expectedSign is the signature of the other fields.
     */
    public void verifySign(String secret, String signField, String expectedSign) {
        if (!StringUtils.equalsIgnoreCase(signOf(signField, secret), expectedSign)) {
            throw ApiStatusEnum.FAILURE_SIGN.toEx();
        }
    }

    private String signOf(String signField, String secret) {
        Map<String, String> fields = new TreeMap<>(this);
        fields.remove(signField);
        String content = fields.entrySet().stream()
                .filter(e -> StringUtils.isNotBlank(e.getValue()))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&")) + "&key=" + secret;
        return DigestUtils.md5DigestAsHex(content.getBytes(StandardCharsets.UTF_8));
    }

    private SignBody set(String key, String value) {
        if (value != null) {
            put(key, value);
        }
        return this;
    }
}
