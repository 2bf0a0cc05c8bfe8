/*
 * Writes one JSON log line per HTTP request, after the rest of the filter chain has run. It first
 * tags the thread's MDC with a fresh request id and lets the request through. It then gathers
 * timing, request and response metadata, the bodies stored in request attributes under
 * LoggingBodyAdvice keys, and both header sets into an ApiLogBody. Credential headers go through
 * isCredentialHeader and maskValue, so their values never reach the log.
 */
package cn.melnorio.boot.autoconfigure.logging.api;

import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;
import cn.melnorio.boot.commons.http.HttpMethod;
import cn.melnorio.boot.commons.string.JacksonUtils;
import cn.melnorio.boot.commons.string.RandomUtils;
import cn.melnorio.commons.collection.MapBuilder;
import cn.melnorio.commons.domain.ApiLogBody;
import cn.melnorio.commons.http.WebUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 日志输出类
 * Instance Created By ApiLoggingFilter
 *
 */

public class ApiLoggingFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ApiLoggingFilter.class);

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {
        long startTime = System.currentTimeMillis();
        String requestId = RandomUtils.getUUID();
        // The id enters the MDC before the chain runs, so log lines written while the request is
        // handled can carry it under "uuid". The same id becomes the trace id.
        MDC.put("uuid", requestId);
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

        // Logging happens only after this call returns; if the chain throws, the exception
        // propagates and no entry is written.
        filterChain.doFilter(servletRequest, servletResponse);

        try {
            String requestMethod = httpServletRequest.getMethod();
            // Options请求直接放行，同时也不对这部分请求做日志处理
            if (HttpMethod.OPTIONS.name().equalsIgnoreCase(requestMethod)) {
                // OPTIONS requests have already been served by the chain; only their log entry is
                // skipped.
                return;
            }
            long endTime = System.currentTimeMillis();
            // The version falls back to 1.0.0 when spring.application.version is unset.
            String version = SpringContextUtils.getProperty("spring.application.version", "1.0.0");
            String applicationName = SpringContextUtils.getProperty("spring.application.name");
            ApiLogBody apiLogBody = new ApiLogBody();
            apiLogBody.setVersion(version);
            apiLogBody.setTraceId(requestId);
            apiLogBody.setServiceGroup("wjee");
            apiLogBody.setServiceName(applicationName);
            // This is elapsed wall time in milliseconds; for example, a start of 1000 and an end
            // of 1250 give 250.
            apiLogBody.setCostTime(endTime - startTime);

            apiLogBody.getRequest().setTimestamp(startTime);
            apiLogBody.getRequest().setUrl(httpServletRequest.getRequestURI());
            apiLogBody.getRequest().setMethod(requestMethod);
            apiLogBody.getRequest().setContentType(httpServletRequest.getContentType());
            apiLogBody.getRequest().setEncoding(httpServletRequest.getCharacterEncoding());
            apiLogBody.getRequest().setClientIp(WebUtils.getRequestIP(httpServletRequest));

            Object requestBody = httpServletRequest.getAttribute(LoggingBodyAdvice.LOG_REQUEST_BODY);
            String requestBodyJson = JacksonUtils.toJson(requestBody);
            apiLogBody.getRequest().setBody(requestBodyJson);
            // The Authorization header is logged as ****** when present and as null when absent.
            apiLogBody.getRequest().setToken(maskValue(httpServletRequest.getHeader("Authorization")));
            List<Map<Object, Object>> requestHeaderList = WebUtils.getHeaders(httpServletRequest).entrySet()
                    .stream().map(item -> {
                        Object headerValue = isCredentialHeader(String.valueOf(item.getKey())) ? maskValue(item.getValue()) : item.getValue();
                        // Each header becomes a one-entry map, so the list serializes as, for
                        // example, [{"Host":"a"},{"Cookie":"******"}].
                        return MapBuilder.newMap().put(item.getKey(), headerValue).ok();
                    }).collect(Collectors.toList());
            apiLogBody.getRequest().setHeaders(JacksonUtils.toJson(requestHeaderList));

            apiLogBody.getResponse().setTimestamp(endTime);
            apiLogBody.getResponse().setStatus(httpServletResponse.getStatus());
            apiLogBody.getResponse().setContentType(httpServletResponse.getContentType());
            apiLogBody.getResponse().setEncoding(httpServletResponse.getCharacterEncoding());
            Object responseBody = httpServletRequest.getAttribute(LoggingBodyAdvice.LOG_RESPONSE_BODY);
            String respBodyJson = JacksonUtils.toJson(responseBody);
            apiLogBody.getResponse().setBody(respBodyJson);

            List<Map<Object, Object>> responseHeaderList = httpServletResponse.getHeaderNames().stream().map(headerName -> {
                // getHeader returns only the first value of a header that was set more than once,
                // so each repeated response header name is logged with that value alone.
                String headerValue = isCredentialHeader(headerName)
                        ? maskValue(httpServletResponse.getHeader(headerName))
                        : httpServletResponse.getHeader(headerName);
                return MapBuilder.newMap().put(headerName, headerValue).ok();
            }).collect(Collectors.toList());
            apiLogBody.getResponse().setHeaders(JacksonUtils.toJson(responseHeaderList));

            log.info(JacksonUtils.toJson(apiLogBody));
        } catch (Exception e) {
            // Any failure while building the entry is logged and swallowed, so logging never
            // changes the response already produced.
            log.error("记录Api日志失败", e);
        }
    }

    /**
     * 是否为携带凭证的请求头或响应头
     */
    public static boolean isCredentialHeader(String headerName) {
        // Matching ignores case, so authorization and AUTHORIZATION are masked too.
        return "Authorization".equalsIgnoreCase(headerName)
                || "Proxy-Authorization".equalsIgnoreCase(headerName)
                || "Cookie".equalsIgnoreCase(headerName)
                || "Set-Cookie".equalsIgnoreCase(headerName);
    }

    /**
     * 日志中隐藏凭证内容
     */
    private static String maskValue(Object value) {
        if (value == null) {
            return null;
        }
        // Every non-null value becomes the same fixed string, so neither its content nor its
        // length reaches the log.
        return "******";
    }
}
