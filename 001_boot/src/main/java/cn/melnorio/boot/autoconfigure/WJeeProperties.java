/*
 * Holds every setting under the wjee prefix as a tree of mutable beans that Spring Boot's binder
 * fills through the setters, using relaxed names such as wjee.context.cors.enabled or
 * wjee.context.ssh.nodes[0].host. Each nested group is created in its field initializer. A chain
 * like getContext().getCors().getRoutings() therefore returns an object, not null, even when no
 * wjee key is set. The one piece of logic, resolveDefaultsRoutingCors, supplies a catch-all CORS
 * route that CorsFilter turns into Spring CorsConfiguration objects; all other members only store
 * values.
 */
package cn.melnorio.boot.autoconfigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * WJee 配置属性（前缀 wjee）
 */
@ConfigurationProperties(prefix = "wjee")
public class WJeeProperties {

    /**
     * The four groups start as empty instances rather than null, so binding can fill them in place
     * and readers can chain getters. Calling a setter with null replaces the instance and brings
     * null back for later readers.
     */
    private Doc doc = new Doc();
    private WJeeContext context = new WJeeContext();
    private Metrics metrics = new Metrics();
    private Security security = new Security();

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public WJeeContext getContext() {
        return context;
    }

    public void setContext(WJeeContext context) {
        this.context = context;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    /**
     * 接口文档信息
     */
    public static class Doc {
        /**
         * None of the nine document fields has a default. Each stays null unless its key, such as
         * wjee.doc.title, is bound, so readers of these values must allow for null.
         */
        private String title;
        private String description;
        private String license;
        private String licenseUrl;
        private String contactUrl;
        private String contactName;
        private String contactEmail;
        private String version;
        private String termsOfServiceUrl;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
        }

        public String getLicenseUrl() {
            return licenseUrl;
        }

        public void setLicenseUrl(String licenseUrl) {
            this.licenseUrl = licenseUrl;
        }

        public String getContactUrl() {
            return contactUrl;
        }

        public void setContactUrl(String contactUrl) {
            this.contactUrl = contactUrl;
        }

        public String getContactName() {
            return contactName;
        }

        public void setContactName(String contactName) {
            this.contactName = contactName;
        }

        public String getContactEmail() {
            return contactEmail;
        }

        public void setContactEmail(String contactEmail) {
            this.contactEmail = contactEmail;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getTermsOfServiceUrl() {
            return termsOfServiceUrl;
        }

        public void setTermsOfServiceUrl(String termsOfServiceUrl) {
            this.termsOfServiceUrl = termsOfServiceUrl;
        }
    }

    /**
     * Web 上下文：跨域与 SSH 隧道
     */
    public static class WJeeContext {
        /**
         * Both sub-groups are created eagerly for the same reason as the top-level groups, so cors
         * and ssh are never null after construction unless a setter makes them so.
         */
        private CorsSetting cors = new CorsSetting();
        private SSHTunnel ssh = new SSHTunnel();

        public CorsSetting getCors() {
            return cors;
        }

        public void setCors(CorsSetting cors) {
            this.cors = cors;
        }

        public SSHTunnel getSsh() {
            return ssh;
        }

        public void setSsh(SSHTunnel ssh) {
            this.ssh = ssh;
        }

        public static class CorsSetting {
            /**
             * Off by default. The flag is only stored, since neither resolveDefaultsRoutingCors
             * nor CorsFilter.buildSource reads it.
             */
            private boolean enabled = false;
            /**
             * 按名称配置的跨域路由，如 wjee.context.cors.routings.api.path=/api/**
             */
            private Map<String, RoutingCors> routings = new LinkedHashMap<>();

            public boolean isEnabled() {
                return enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            /**
             * Returns the live map itself, so entries added by the binder or a caller land in this
             * object. LinkedHashMap keeps routes in the order they were configured, which is the
             * order CorsFilter registers them.
             */
            public Map<String, RoutingCors> getRoutings() {
                return routings;
            }

            public void setRoutings(Map<String, RoutingCors> routings) {
                this.routings = routings;
            }

            /**
             * 每个路由未配置的项保留 RoutingCors 的默认值；未配置路由时返回一条 /** 的默认路由
             */
            public Map<String, RoutingCors> resolveDefaultsRoutingCors() {
                if (routings == null || routings.isEmpty()) {
                    return Collections.singletonMap("default", new RoutingCors());
                }
                return routings;
            }

            /**
             * Every value is kept as text and parsed by CorsFilter. supportsCredentials goes
             * through Boolean.parseBoolean, so any text but true, in any letter case, means false.
             * preflightMaxAge goes through Long.parseLong, so a non-numeric value makes filter
             * construction throw. The header, method and origin values are comma-separated lists
             * split into unique tokens.
             */
            public static class RoutingCors {
                private String path = "/**";
                private String supportsCredentials = "false";
                private String allowedHttpMethods = "GET,POST,HEAD,OPTIONS,PUT,DELETE";
                private String allowedOrigins = "*";
                private String allowedHttpHeaders = "*";
                /**
                 * Null by default and ignored while blank. When set, CorsFilter joins it after
                 * allowedHttpHeaders with a comma, so the default * plus X-Token becomes *,X-Token
                 * before tokenising.
                 */
                private String allowedExtHttpHeaders;
                private String exposedHeaders = "";
                private String preflightMaxAge = "1800";

                public String getPath() {
                    return path;
                }

                public void setPath(String path) {
                    this.path = path;
                }

                public String getSupportsCredentials() {
                    return supportsCredentials;
                }

                public void setSupportsCredentials(String supportsCredentials) {
                    this.supportsCredentials = supportsCredentials;
                }

                public String getAllowedHttpMethods() {
                    return allowedHttpMethods;
                }

                public void setAllowedHttpMethods(String allowedHttpMethods) {
                    this.allowedHttpMethods = allowedHttpMethods;
                }

                public String getAllowedOrigins() {
                    return allowedOrigins;
                }

                public void setAllowedOrigins(String allowedOrigins) {
                    this.allowedOrigins = allowedOrigins;
                }

                public String getAllowedHttpHeaders() {
                    return allowedHttpHeaders;
                }

                public void setAllowedHttpHeaders(String allowedHttpHeaders) {
                    this.allowedHttpHeaders = allowedHttpHeaders;
                }

                public String getAllowedExtHttpHeaders() {
                    return allowedExtHttpHeaders;
                }

                public void setAllowedExtHttpHeaders(String allowedExtHttpHeaders) {
                    this.allowedExtHttpHeaders = allowedExtHttpHeaders;
                }

                public String getExposedHeaders() {
                    return exposedHeaders;
                }

                public void setExposedHeaders(String exposedHeaders) {
                    this.exposedHeaders = exposedHeaders;
                }

                public String getPreflightMaxAge() {
                    return preflightMaxAge;
                }

                public void setPreflightMaxAge(String preflightMaxAge) {
                    this.preflightMaxAge = preflightMaxAge;
                }
            }
        }

        public static class SSHTunnel {
            /**
             * Starts empty. Each list element is one SSH node bound from indexed keys, and nothing
             * in this class checks that host or username is present.
             */
            private List<SSHNodeConfig> nodes = new ArrayList<>();

            public List<SSHNodeConfig> getNodes() {
                return nodes;
            }

            public void setNodes(List<SSHNodeConfig> nodes) {
                this.nodes = nodes;
            }

            /**
             * 端口映射如 "3307>127.0.0.1:3306"，多个以逗号分隔；本地一侧可写为 "绑定地址:端口"
             */
            public static class SSHNodeConfig {
                private String host;
                private String username;
                private String password;
                /**
                 * Port of the SSH server itself, 22 unless set, and separate from the ports named
                 * in portMapping. The default delimiter > is the character between the two sides
                 * of the mapping example above, so a changed delimiter must be written there
                 * instead.
                 */
                private int port = 22;
                private String portMapping;
                private String portMappingDelimiter = ">";

                public String getHost() {
                    return host;
                }

                public void setHost(String host) {
                    this.host = host;
                }

                public String getUsername() {
                    return username;
                }

                public void setUsername(String username) {
                    this.username = username;
                }

                public String getPassword() {
                    return password;
                }

                public void setPassword(String password) {
                    this.password = password;
                }

                public int getPort() {
                    return port;
                }

                public void setPort(int port) {
                    this.port = port;
                }

                public String getPortMapping() {
                    return portMapping;
                }

                public void setPortMapping(String portMapping) {
                    this.portMapping = portMapping;
                }

                public String getPortMappingDelimiter() {
                    return portMappingDelimiter;
                }

                public void setPortMappingDelimiter(String portMappingDelimiter) {
                    this.portMappingDelimiter = portMappingDelimiter;
                }
            }
        }
    }

    /**
     * 指标
     */
    public static class Metrics {
        private Interfaces interfaces = new Interfaces();

        public Interfaces getInterfaces() {
            return interfaces;
        }

        public void setInterfaces(Interfaces interfaces) {
            this.interfaces = interfaces;
        }

        public static class Interfaces {
            /**
             * Null unless wjee.metrics.interfaces.host is bound; no default or format check is
             * applied here.
             */
            private String host;

            public String getHost() {
                return host;
            }

            public void setHost(String host) {
                this.host = host;
            }
        }
    }

    /**
     * 安全
     */
    public static class Security {
        private Basic basic = new Basic();

        public Basic getBasic() {
            return basic;
        }

        public void setBasic(Basic basic) {
            this.basic = basic;
        }

        public static class Basic {
            /**
             * 拥有全部权限的用户名，逗号分隔
             */
            private String rbacUserNames;
            private String loginImageRandomSessionKey = "login_image_random";

            /**
             * Returns the raw comma-separated text with no splitting or trimming; null means no
             * names were configured.
             */
            public String getRbacUserNames() {
                return rbacUserNames;
            }

            public void setRbacUserNames(String rbacUserNames) {
                this.rbacUserNames = rbacUserNames;
            }

            /**
             * The only security value with a default. Binding
             * wjee.security.basic.login-image-random-session-key replaces it for every caller of
             * this getter.
             */
            public String getLoginImageRandomSessionKey() {
                return loginImageRandomSessionKey;
            }

            public void setLoginImageRandomSessionKey(String loginImageRandomSessionKey) {
                this.loginImageRandomSessionKey = loginImageRandomSessionKey;
            }
        }
    }
}
