/*
 * Serializable record of one API call: trace and service identity, elapsed time, and nested
 * business, request and response parts plus the caller's XHeader. Lombok @Data generates
 * accessors, equals, hashCode and toString. chain = true makes setters return this, so several
 * fields can be set in one expression.
 */
package cn.melnorio.boot.logging.model;

import java.io.Serializable;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApiLogBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private String traceId;

    private String serviceGroup;

    private String serviceName;

    private Long costTime;

    private String version;

    /**
     * Nested parts start non-null, so callers can fill them through the getters without null
     * checks.
     */
    private XHeader traceInfo = new XHeader();

    private Business business = new Business();

    private Request request = new Request();

    private Response response = new Response();

    /**
     * Nested classes get only getters and setters, so the outer equals compares them by identity.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class Business implements Serializable {

        private static final long serialVersionUID = 1L;

        private String module;

        private String operation;

        private String remarks;

        private String username;

        private Long userId;
    }


    @Getter
    @Setter
    @Accessors(chain = true)
    public static class Request implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long timestamp;

        private String headers;

        private String clientIp;

        private String url;

        private String method;

        private String contentType;

        private String encoding;

        private String body;

        private String userInfo;

    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class Response implements Serializable {

        private static final long serialVersionUID = 1L;

        private Integer status;

        private Integer bizCode;

        private Long timestamp;

        private String headers;

        private String contentType;

        private String encoding;

        private String body;

    }
}
