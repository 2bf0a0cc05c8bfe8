/*
 * Holds constants shared by the boot code, grouped into nested holder classes that cannot be
 * instantiated. They cover security cache-key patterns, CORS defaults, and the Spring property
 * keys that `WJeeBoot` reads to build its startup log.
 */
package cn.melnorio.boot;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;

public class WJeeBootVar {

    private WJeeBootVar() {

    }

    public static class Security {

        /**
         * A `MessageFormat` pattern in which `{0}` is replaced by an annotation's fully qualified
         * name.
         */
        public static final String LOGIN_INFO = "{0}:login_info";
        public static final String DEVICE_INFO = "{0}:device_info";

        /**
         * Minutes an account stays locked after too many failed logins.
         */
        public static final int ACCOUNT_LOCK_MINUTE = 30;

        /**
         * Builds a per-annotation key; for an annotation named `a.b.Login` it gives
         * "a.b.Login:login_info". Device keys below follow the same scheme.
         */
        public static String getLoginInfoKey(Class<? extends Annotation> annotation) {
            return MessageFormat.format(LOGIN_INFO, annotation.getName());
        }

        public static String getDeviceInfoKey(Class<? extends Annotation> annotation) {
            return MessageFormat.format(DEVICE_INFO, annotation.getName());
        }

        private Security() {

        }
    }

    public static class Cors {

        private Cors() {

        }

        public static final String DEFAULT_ALLOWED_ORIGINS = "*";
        public static final String DEFAULT_ALLOWED_METHODS = "GET, POST, HEAD, OPTIONS, PUT, DELETE";
        public static final String DEFAULT_ALLOWED_HEADERS = "deviceNo, device, timestamp, nonStr, token";

        /**
         * Boxed types, so these defaults can be assigned directly to nullable `Long` and `Boolean`
         * settings.
         */
        public static final Long DEFAULT_PREFLIGHT_MAX_AGE = 1800L;
        public static final Boolean DEFAULT_ALLOW_CREDENTIALS = false;
    }

    /**
     * Property keys read by `WJeeBoot`. The `local.*` keys are set by Spring Boot with the ports
     * actually bound once the web servers start.
     */
    public static class Springs {

        private Springs() {

        }

        public static final String SPRING_APPLICATION_NAME = "spring.application.name";
        public static final String SERVER_PORT = "server.port";
        public static final String LOCAL_SERVER_PORT = "local.server.port";
        public static final String LOCAL_MANAGEMENT_PORT = "local.management.port";
        public static final String SPRINGDOC_SWAGGER_UI_PATH = "springdoc.swagger-ui.path";
        public static final String SERVER_SERVLET_CONTEXT_PATH = "server.servlet.context-path";
        public static final String SERVER_SSL_KEY_STORE = "server.ssl.key-store";
        public static final String MANAGEMENT_SERVER_PORT = "management.server.port";
        public static final String MANAGEMENT_SERVER_BASE_PATH = "management.server.base-path";
        public static final String MANAGEMENT_ENDPOINTS_WEB_BASE_PATH = "management.endpoints.web.base-path";
    }
}
