/*
 * Wraps each request in a servlet filter: it first decides from static-resource and URI rules
 * whether to log, then takes or creates a trace id, puts it in the MDC, lets the chain run, and
 * afterwards assembles an ApiLogBody from the request, the response and request attributes. Bodies
 * are not read from streams here; JSON request and response bodies come only from the
 * "LogRequestBody" and "LogResponseBody" attributes, and business data from "LogBusiness", so they
 * appear only if something in the chain stored them there. Fields named in securityFields are
 * masked with StringUtils.safeValue, headers pass white and black lists, and the record is written
 * as one JSON log line and published as an ApiLogEvent. The MDC is cleared after every request,
 * logged or not.
 */
package cn.melnorio.boot.logging.api;

import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.boot.logging.LoggingProperties;
import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.collection.MapBuilder;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.domain.ApiLogBody;
import cn.melnorio.commons.enums.HttpHeaderEnum;
import cn.melnorio.commons.enums.HttpMethodEnum;
import cn.melnorio.commons.http.WebUtils;
import cn.melnorio.commons.lang.JacksonUtils;
import cn.melnorio.commons.lang.PathUtils;
import cn.melnorio.commons.lang.RandomUtils;
import cn.melnorio.commons.lang.StringUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class ApiLogFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ApiLogFilter.class);

    /**
     * Ant patterns matched against the full request URI; the white list wins over the black list,
     * and a null list counts as empty.
     */
    private final List<String> whiteUriAntList, blackUriAntList;
    /**
     * When false, isAllowHeader rejects every header, so both header fields become empty JSON
     * arrays.
     */
    private final boolean enableHeaders;
    private final List<String> whiteHeaders, blackHeaders;
    /**
     * Names, compared ignoring case, whose values are masked in query strings, JSON bodies and
     * form parameters.
     */
    private final List<String> securityFields;

    public ApiLogFilter(LoggingProperties.ApiLog apiLog) {
        this.blackUriAntList = apiLog.getBlackUriList();
        this.whiteUriAntList = apiLog.getWhiteUriList();
        this.enableHeaders = apiLog.isEnableHeaders();
        this.whiteHeaders = apiLog.getWhiteHeaders();
        this.blackHeaders = apiLog.getBlackHeaders();
        this.securityFields = apiLog.getSecurityFields();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {
        try {
            // Taken before the chain runs, so costTime covers the downstream filters and the
            // handler.
            long startTime = System.currentTimeMillis();
            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
            HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

            // Excluded requests still go down the chain but get no trace id in the MDC and no log
            // record.
            if (!isAllowLog(httpServletRequest.getContextPath(), httpServletRequest.getRequestURI())) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            String traceId = setTraceId(httpServletRequest);

            // The record is built only after the chain returns; if the chain throws, the exception
            // propagates and nothing is logged, though the finally block still clears the MDC.
            filterChain.doFilter(servletRequest, servletResponse);

            logRequestAndResponse(httpServletRequest, httpServletResponse, traceId, startTime);

        } finally {
            // Clears the whole MDC, so a pooled thread does not carry this request's trace id into
            // the next request.
            MDC.clear();
        }
    }

    /**
     * 是否允许记录日志
     *
     * @param context    应用路径
     * @param requestUri 请求地址
     * @return boolean
     */
    private boolean isAllowLog(String context, String requestUri) {
        try {
            // Stays empty when the context is "/" or the URI does not start with it. Example:
            // context "/app" and URI "/app/static/a.css" give "/static/a.css", which the next
            // check excludes.
            String plainRequestUri = "";
            if (!StringUtils.equals("/", context) && StringUtils.startsWith(requestUri, context)) {
                plainRequestUri = requestUri.substring(context.length());
            }
            if (PathUtils.antMatches("/static/**", plainRequestUri) || PathUtils.antMatches("/webjars/**", plainRequestUri)) {
                return false;
            }
            if (WebUtils.isStaticResources(requestUri, new ArrayList<>())) {
                return false;
            }

            // Url在白名单，记录日志
            boolean isWhiteUri = Optional.ofNullable(whiteUriAntList).orElse(new ArrayList<>()).stream().anyMatch(item -> PathUtils.antMatches(item, requestUri));
            if (isWhiteUri) {
                return true;
            }
            // Url在黑名单，不记录日志
            boolean isBlackUri = Optional.ofNullable(blackUriAntList).orElse(new ArrayList<>()).stream().anyMatch(item -> PathUtils.antMatches(item, requestUri));
            return !isBlackUri;
        } catch (Exception e) {
            // Any failure while matching means the request is not logged.
            return false;
        }
    }

    /**
     * 设置traceId
     *
     * @param httpServletRequest request
     * @return traceId
     */
    private String setTraceId(HttpServletRequest httpServletRequest) {
        String traceId;
        try {
            // A non-blank incoming trace id header is kept as is; a missing or blank one is
            // replaced by a new UUID.
            traceId = httpServletRequest.getHeader(HttpHeaderEnum.TRACE_ID.getCode());
            if (StringUtils.isBlank(traceId)) {
                traceId = RandomUtils.getUUID();
            }
            MDC.put(HttpHeaderEnum.TRACE_ID.getCode(), traceId);
        } catch (Exception e) {
            // If reading the header or MDC.put fails, a fresh UUID is still returned so the record
            // has a trace id, even though the MDC may lack it.
            traceId = RandomUtils.getUUID();
            log.error("setting traceId fail", e);
        }
        return traceId;
    }

    /**
     * 记录接口日志
     *
     * @param httpServletRequest request
     * @param httpServletResponse response
     * @param traceId 跟踪编号
     * @param startTime 请求开始时间
     */
    private void logRequestAndResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String traceId, long startTime) {
        // Every failure while building the record is logged and swallowed, so logging cannot alter
        // the response the chain already produced.
        try {
            // REQUEST -----> RESPONSE
            String requestMethod = httpServletRequest.getMethod();

            // 忽略OPTIONS请求
            if (HttpMethodEnum.OPTIONS.name().equalsIgnoreCase(requestMethod)) {
                // OPTIONS requests pass the URI rules and get a trace id, but no record is
                // written.
                return;
            }

            // 接口结束时间
            long endTime = System.currentTimeMillis();

            // 服务版本号
            String version = SpringUtils.getProperty("spring.application.version", "1.0.0");
            // 应用名
            String applicationName = SpringUtils.getAppName();

            ApiLogBody apiLogBody = new ApiLogBody();
            apiLogBody.setVersion(version);
            apiLogBody.setTraceId(traceId);
            apiLogBody.setServiceGroup("wjee");
            apiLogBody.setServiceName(applicationName);
            // Milliseconds between the two currentTimeMillis readings.
            apiLogBody.setCostTime(endTime - startTime);
            // Request
            apiLogBody.getRequest().setTimestamp(startTime);
            apiLogBody.getRequest().setUrl(httpServletRequest.getRequestURI());
            apiLogBody.getRequest().setMethod(requestMethod);
            apiLogBody.getRequest().setContentType(httpServletRequest.getContentType());
            apiLogBody.getRequest().setEncoding(httpServletRequest.getCharacterEncoding());
            apiLogBody.getRequest().setClientIp(WebUtils.getRequestIP(httpServletRequest));

            // 请求 Body
            String reqContentType = httpServletRequest.getContentType();
            MediaType reqMediaType = null;
            if (StringUtils.isNotBlank(reqContentType)) {
                // MediaType.valueOf throws on a malformed content type; the outer catch then drops
                // the whole record.
                reqMediaType = MediaType.valueOf(reqContentType);
            }
            // For GET only the query string is logged, under the key "query", securityFields masked
            // as in the bodies below. The value may be null.
            if (HttpMethodEnum.GET.name().equalsIgnoreCase(requestMethod)) {
                // Example: query "user=a&password=x" with securityFields ["Password"] keeps
                // "user=a" and rewrites the second pair as "password=" plus safeValue("x"), since
                // the name before "=" is compared ignoring case.
                String queryString = Optional.ofNullable(httpServletRequest.getQueryString()).map(q -> Arrays.stream(q.split("&"))
                        .map(p -> CollectionUtils.containsIgnoreCase(securityFields, StringUtils.substringBefore(p, "="))
                                ? StringUtils.substringBefore(p, "=") + "=" + StringUtils.safeValue(StringUtils.substringAfter(p, "=")) : p)
                        .collect(Collectors.joining("&"))).orElse(null);
                Map<String, String> queryMap = MapUtils.of("query", queryString).ok();
                apiLogBody.getRequest().setBody(JacksonUtils.toJson(queryMap));
            } else {
                // Only JSON, URL-encoded and multipart bodies are recorded; any other non-GET
                // type, or no content type, leaves the request body unset.
                if (reqMediaType != null && reqMediaType.isCompatibleWith(MediaType.APPLICATION_JSON)) {
                    // JSON 请求
                    Object requestBody = httpServletRequest.getAttribute("LogRequestBody");
                    // The attribute is serialised and read back as a map, and masking below checks
                    // only that map's keys; a missing attribute gives an empty map through the
                    // Optional below.
                    Map<String, String> bodyMap = JacksonUtils.convertMap(JacksonUtils.toJson(requestBody));
                    // 安全字段脱敏
                    // Collected into a HashMap, which takes null values (Collectors.toMap throws on them)
                    Map<String, String> treatJsonMap = Optional.ofNullable(bodyMap).orElse(new HashMap<>()).entrySet().stream().collect(HashMap::new, (treatMap, entry) -> {
                        String key = entry.getKey();
                        if (CollectionUtils.containsIgnoreCase(securityFields, key)) {
                            treatMap.put(key, StringUtils.safeValue(entry.getValue()));
                            return;
                        }
                        treatMap.put(key, entry.getValue());
                    }, Map::putAll);
                    apiLogBody.getRequest().setBody(JacksonUtils.toJson(treatJsonMap));
                } else if (reqMediaType != null && reqMediaType.isCompatibleWith(MediaType.APPLICATION_FORM_URLENCODED)) {
                    // FORM 表单
                    Map<String, String> parameterMap = new HashMap<>();
                    // 常规表单值
                    Enumeration<String> parameterNames = httpServletRequest.getParameterNames();
                    // getParameter returns only the first value of a repeated parameter, so later
                    // values are not logged; blank names are skipped.
                    while (parameterNames.hasMoreElements()) {
                        String parameterName = parameterNames.nextElement();
                        if (StringUtils.isBlank(parameterName)) {
                            continue;
                        }
                        String parameterValue = httpServletRequest.getParameter(parameterName);
                        if (CollectionUtils.containsIgnoreCase(securityFields, parameterName)) {
                            parameterValue = StringUtils.safeValue(parameterValue);
                        }
                        parameterMap.put(parameterName, parameterValue);
                    }
                    String requestBodyJson = JacksonUtils.toJson(parameterMap);
                    apiLogBody.getRequest().setBody(requestBodyJson);
                } else if (reqMediaType != null && reqMediaType.isCompatibleWith(MediaType.MULTIPART_FORM_DATA)
                        && httpServletRequest instanceof MultipartHttpServletRequest) {
                    // MULTIPART_FORM_DATA
                    MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) httpServletRequest;
                    // File part names are skipped in the parameter loop below, so files appear
                    // only in the "files" list; a multipart request not wrapped as
                    // MultipartHttpServletRequest falls through with no body.
                    Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
                    Enumeration<String> parameterNames = multipartRequest.getParameterNames();
                    Map<String, Object> parameterMap = new HashMap<>();
                    // 常规表单值
                    while (parameterNames.hasMoreElements()) {
                        String parameterName = parameterNames.nextElement();
                        if (StringUtils.isBlank(parameterName) || (fileMap.containsKey(parameterName))) {
                            continue;
                        }
                        String parameterValue = httpServletRequest.getParameter(parameterName);
                        if (CollectionUtils.containsIgnoreCase(securityFields, parameterName)) {
                            parameterValue = StringUtils.safeValue(parameterValue);
                        }
                        parameterMap.put(parameterName, parameterValue);
                    }
                    // 多文件
                    List<Map<String, Object>> fileList = new ArrayList<>();
                    // Only file metadata is logged, never content; if reading one file fails it is
                    // logged and left out while the others are still listed.
                    fileMap.forEach((key, file) -> {
                        try {
                            long size = file.getSize();
                            String contentType = file.getContentType();
                            String name = file.getName();
                            String originalFilename = file.getOriginalFilename();
                            Map<String, Object> fileInfoMap = new HashMap<>();
                            fileInfoMap.put("name", name);
                            fileInfoMap.put("originalFilename", originalFilename);
                            fileInfoMap.put("contentType", contentType);
                            fileInfoMap.put("size", size);
                            fileList.add(fileInfoMap);
                        } catch (Exception e) {
                            log.error("get request files info fail", e);
                        }
                    });
                    parameterMap.put("files", fileList);

                    String requestBodyJson = JacksonUtils.toJson(parameterMap);
                    apiLogBody.getRequest().setBody(requestBodyJson);
                }
            }

            // Request Headers
            List<Map<String, String>> requestHeaderList = WebUtils.getHeaders(httpServletRequest).entrySet().stream().filter(entry -> isAllowHeader(entry.getKey()))
                    .map(item -> MapBuilder.of(item.getKey(), item.getValue()).ok()).collect(Collectors.toList());
            // Each allowed header becomes a one-entry map, so the JSON is an array of single-key
            // objects such as [{"Accept":"..."}]. Header values are not checked against
            // securityFields; only the header lists decide what appears.
            apiLogBody.getRequest().setHeaders(JacksonUtils.toJson(requestHeaderList));

            // Response
            String respContentType = httpServletResponse.getContentType();
            // The response timestamp is the same endTime used for costTime, taken after the chain
            // returned.
            apiLogBody.getResponse().setTimestamp(endTime);
            // 状态码
            apiLogBody.getResponse().setStatus(httpServletResponse.getStatus());
            apiLogBody.getResponse().setContentType(respContentType);
            apiLogBody.getResponse().setEncoding(httpServletResponse.getCharacterEncoding());

            // Response Body
            MediaType respMediaType = null;
            if (StringUtils.isNotBlank(respContentType)) {
                respMediaType = MediaType.valueOf(respContentType);
            }
            // Only JSON responses are recorded, and only from the "LogResponseBody" attribute.
            if (respMediaType != null && respMediaType.isCompatibleWith(MediaType.APPLICATION_JSON)) {
                // 只记录JSON响应内容
                Object responseBody = httpServletRequest.getAttribute("LogResponseBody");
                String respBodyJson = JacksonUtils.toJson(responseBody);
                apiLogBody.getResponse().setBody(respBodyJson);
                // bizCode is the top-level "status" field of that JSON converted by
                // StringUtils.getIntValue; for example a body with status "0" gives 0.
                JsonNode rootNode = JacksonUtils.fromJson(respBodyJson);
                String status = JacksonUtils.getChildNodeStringValue(rootNode, "status");
                apiLogBody.getResponse().setBizCode(StringUtils.getIntValue(status));
            }

            // Response Headers
            List<Map<String, String>> responseHeaderList = httpServletResponse.getHeaderNames().stream().filter(this::isAllowHeader).map(headerName -> {
                // getHeader returns the first value added under that name, so further values of a
                // multi-valued header are not logged.
                String headerValue = httpServletResponse.getHeader(headerName);
                return MapBuilder.of(headerName, headerValue).ok();
            }).collect(Collectors.toList());
            apiLogBody.getResponse().setHeaders(JacksonUtils.toJson(responseHeaderList));

            // 业务数据
            try {
                // ApiLogAspect stores this attribute only for Log-annotated controller methods;
                // for other requests it is absent and the type check leaves the record's business
                // unchanged.
                Object business = httpServletRequest.getAttribute("LogBusiness");
                if (business instanceof ApiLogBody.Business) {
                    apiLogBody.setBusiness((ApiLogBody.Business) business);
                }
            } catch (Exception e) {
                log.error("getBusiness Log fail", e);
            }
            // Written as a single INFO line before the event is published, so a failing listener
            // lands in the outer catch after the line is already logged.
            log.info(JacksonUtils.toJson(apiLogBody));

            SpringUtils.publishEvent(new ApiLogEvent(this, apiLogBody));
        } catch (Exception e) {
            log.error("记录Api日志失败", e);
        }
    }

    /**
     * 是否允许记录该请求头
     *
     * @param headerName 头名称
     * @return boolean
     */
    private boolean isAllowHeader(String headerName) {
        try {
            // Disabling headers or a blank name rejects before either list is consulted.
            if (!enableHeaders || StringUtils.isBlank(headerName)) {
                return false;
            }

            // 在白名单中
            if (CollectionUtils.containsIgnoreCase(whiteHeaders, headerName)) {
                // The white list is checked first, ignoring case. Example: whiteHeaders empty and
                // blackHeaders ["Cookie"] reject "cookie" but allow "Accept", since a header in
                // neither list is allowed.
                return true;
            }

            return !CollectionUtils.containsIgnoreCase(blackHeaders, headerName);
        } catch (Exception e) {
            // Any failure leaves the header out of the record.
            return false;
        }
    }
}
