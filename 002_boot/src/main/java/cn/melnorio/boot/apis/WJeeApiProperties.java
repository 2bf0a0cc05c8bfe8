/*
 * Holds the nested apis settings carried by WJeeProperties: security keys, sign key/secret pairs
 * and access rules. Each section is created up front, so its getter returns an object by default.
 */
package cn.melnorio.boot.apis;

import cn.melnorio.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Data;

/**
 * 接口配置
 */
@Data
public class WJeeApiProperties {

    private SecurityApiConfig security = new SecurityApiConfig();

    private SignApiConfig sign = new SignApiConfig();

    private AccessAllow access = new AccessAllow();

    @Data
    public static class AccessAllow {

        /**
         * Access control starts disabled, with an empty allowDomain and no internal URLs.
         */
        private boolean enabled = false;

        private String allowDomain = "";

        private List<String> internalUrls = new ArrayList<>();

    }

    @Data
    public static class SignApiConfig {
        /**
         * A pair of its own, added by getAllKeySecretMap unless either value is blank (none by default).
         */
        private String appKey;

        private String appSecret;

        /**
         * These pairs are copied first, so an appKey equal to one of their keys overrides that
         * key's secret.
         */
        private Map<String, String> extSecrets = new HashMap<>();

        public ConcurrentMap<String, String> getAllKeySecretMap() {

            ConcurrentMap<String, String> keyMap = new ConcurrentHashMap<>();
            // The null check covers a setter that assigns null. putAll still throws on a null key
            // or value, since ConcurrentHashMap forbids nulls.
            if (extSecrets != null) {
                keyMap.putAll(extSecrets);
            }
            if (!StringUtils.isAnyBlank(appKey, appSecret)) {
                keyMap.put(appKey, appSecret);
            }
            return keyMap;
        }

    }

    @Data
    public static class SecurityApiConfig {
        private String md5Secret;
        private String selfPrivateKey;
        private String selfPublicKey;
        private String thirdPublicKey;
    }
}
