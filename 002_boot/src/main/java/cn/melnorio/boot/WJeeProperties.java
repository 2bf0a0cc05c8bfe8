/*
 * Binds settings under the "wjee" prefix into nested groups for docs, security, async pools, CORS
 * and JWT, using Spring Boot configuration properties. Lombok @Data supplies the getters and
 * setters that binding needs. Each group starts with a default instance, so a section missing from
 * configuration still gives a non-null object holding the defaults below.
 */
package cn.melnorio.boot;

import cn.melnorio.boot.security.crypto.config.RsaHandlerConfig;
import cn.melnorio.boot.security.jwt.JwtProperties;
import cn.melnorio.commons.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <pre>
 *      WJeeProperties属性
 * </pre>
 */
@ConfigurationProperties(prefix = "wjee")
@Data
public class WJeeProperties {

    /**
     * Created eagerly so callers can read a group without null checks even when its section is
     * absent.
     */
    private DocConfig doc = new DocConfig();
    private SecurityConfig security = new SecurityConfig();
    private AsyncConfig async = new AsyncConfig();
    private CorsConfig cors = new CorsConfig();
    private JwtProperties jwt = new JwtProperties();

    /**
     * By default the default group is initialised and no extra groups are listed.
     */
    @Data
    public static class DocConfig {
        /**
         * 是否初始化默认分组
         */
        private boolean initDefaultGroup = true;
        /**
         * 扩展初始化组配置
         */
        private List<String> extGroups = new ArrayList<>();
    }

    /**
     * 安全设置
     */
    @Data
    public static class SecurityConfig {
        /**
         * RSA接口配置
         */
        private Map<String, RsaHandlerConfig> rsaApis = new ConcurrentHashMap<>();

        /**
         * 签名接口配置
         */
        private Map<String, String> signApis = new ConcurrentHashMap<>();

        /**
         * Nested under security, so its keys sit below the wjee security access path.
         */
        private AccessAllow access = new AccessAllow();

        /**
         * Starts disabled, with an empty domain and no internal URLs, so nothing is whitelisted
         * until configured.
         */
        @Data
        public static class AccessAllow {
            /**
             * 是否启用内部访问拒绝
             */
            private boolean enabled = false;
            /**
             * 内部的域名部分
             */
            private String allowDomain = "";
            /**
             * 可白名单的内部接口
             */
            private List<String> internalUrls = new ArrayList<>();
        }
    }


    /**
     * Defaults are 1 core thread, up to 256 threads and a 1000-entry queue.
     */
    @Data
    public static class AsyncConfig {
        /**
         * 核心线程数（默认线程数）
         */
        private Integer corePoolSize = 1;

        /**
         * 最大线程数
         */
        private Integer maxPoolSize = 256;

        /**
         * 缓冲队列大小
         */
        private Integer queueCapacity = 1000;

    }

    /**
     * 跨域请求设置
     */
    @Data
    public static class CorsConfig {

        /**
         * 是否启动跨域请求配置
         */
        private boolean enabled = false;
        /**
         * Each default list comes from splitting a comma-separated literal with the project's
         * tokenizer.
         */
        private List<String> allowOrigins = CollectionUtils.tokenizeToList("*", ",");
        private List<String> allowMethods = CollectionUtils.tokenizeToList("GET, POST, HEAD, OPTIONS, PUT, DELETE", ",");
        private List<String> allowHeaders = CollectionUtils.tokenizeToList("deviceNo, device, timestamp, nonStr, token", ",");
        /**
         * The max age and credentials defaults come from shared constants in WJeeBootVar.
         */
        private Long maxAge = WJeeBootVar.Cors.DEFAULT_PREFLIGHT_MAX_AGE;
        private Boolean allowCredentials = WJeeBootVar.Cors.DEFAULT_ALLOW_CREDENTIALS;
        private List<String> exposeHeaders = new ArrayList<>();

    }

}
