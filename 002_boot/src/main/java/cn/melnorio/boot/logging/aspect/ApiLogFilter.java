/*
 * Logs one HTTP exchange per request. doFilter asks isAllowLog whether the URI is logged,
 * getTraceInfo fixes a trace ID in the MDC and in the "XHeader" request attribute, and then the
 * chain runs. After that, logRequestAndResponse builds an ApiLogBody and publishes it as an
 * ApiLogEvent for subscribers. Downstream code feeds the log through request attributes that are
 * read after the chain returns: "XHeader" for client details, "LogBusiness" from ApiLogAspect, and
 * "LogRequestBody" and "LogResponseBody" for JSON bodies. Sensitive query, form and JSON fields
 * are masked with StringUtils.safeValue, headers pass an enable flag plus white and black lists,
 * and the MDC is cleared when each request ends.
 */
package cn.melnorio.boot.logging.aspect;

import cn.melnorio.boot.logging.LoggingProperties;
import cn.melnorio.boot.logging.model.ApiLogBody;
import cn.melnorio.boot.logging.model.XHeader;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.collection.MapBuilder;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.domain.KV;
import cn.melnorio.commons.enums.HttpHeaderEnum;
import cn.melnorio.commons.enums.HttpMethodEnum;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.lang.PathUtils;
import cn.melnorio.commons.lang.RandomUtils;
import cn.melnorio.commons.lang.StringUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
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
import org.springframework.util.AntPathMatcher;

/**
 * api请求，返回日志记录过滤器
 * 1、用于记录整个请求的一些信息，在log中设置RequestId，并记录请求header等信息
 * 2、request、response收集后，通过ApplicationEvent通知出去，由订阅者进行处理
 * 3、ApplicationEvent 通知后，外部记录起来
 */
public class ApiLogFilter implements Filter {

    /**
     * Failures while collecting the log are caught and reported here instead of being thrown to
     * the caller.
     */
    private static final Logger log = LoggerFactory.getLogger(ApiLogFilter.class);

    /**
     * Shared matcher for the five built-in exclusion patterns in isAllowLog; the configured white
     * and black lists go through PathUtils.antMatches instead.
     */
    private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher();

    //白名单地址
    private final List<String> whiteUriAntList;
    //黑名单地址
    private final List<String> blackUriAntList;

    //记录请求和返回头
    private final boolean enableHeaders;
    //白名单Header
    private final List<String> whiteHeaders;

    //黑名单Header
    private final List<String> blackHeaders;
    //敏感字段，表单参数中需要把这些字段的值做处理
    private final List<String> securityFields;

    /**
     * Each setting is read once from the IoLogConfig; a null URI list is later treated as empty by
     * isAllowLog.
     */
    public ApiLogFilter(LoggingProperties.IoLogConfig ioLogConfig) {
        this.blackUriAntList = ioLogConfig.getBlackUriList();
        this.whiteUriAntList = ioLogConfig.getWhiteUriList();

        this.enableHeaders = ioLogConfig.isEnableHeaders();
        this.whiteHeaders = ioLogConfig.getWhiteHeaders();
        this.blackHeaders = ioLogConfig.getBlackHeaders();

        this.securityFields = ioLogConfig.getSecurityFields();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {
        // The try/finally covers both paths, so the MDC is cleared whether or not the URI is
        // logged, and even when the chain throws.
        try {
            // Taken before the chain runs so that costTime includes downstream processing; for
            // example, a start of 1000 ms and an end of 1250 ms give 250.
            long startTime = System.currentTimeMillis();
            //request
            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
            HttpServletResponse httpServletResponse = ((HttpServletResponse) servletResponse);

            // A skipped URI is passed through untouched: no trace ID goes into the MDC and no
            // event is published.
            if (!isAllowLog(httpServletRequest.getContextPath(), httpServletRequest.getRequestURI())) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            // Must run before the chain so that the trace ID is already in the MDC and in the
            // "XHeader" attribute while downstream code logs.
            XHeader traceInfo = getTraceInfo(httpServletRequest);
            //封装返回
            filterChain.doFilter(servletRequest, servletResponse);
            // Runs only after the chain returns normally, so the status, headers and attributes
            // set downstream are visible. If the chain throws, the exception propagates and
            // nothing is logged.
            logRequestAndResponse(httpServletRequest, httpServletResponse, traceInfo, startTime);
        } finally {
            // MDC.clear removes every key on this thread, not only the trace ID, so a pooled
            // thread does not carry one request's values into the next.
            MDC.clear();
        }
    }

    /**
     * 是否允许记录日志
     *
     * @param contextPath 项目context-path
     * @param requestUri  请求地址
     * @return 是否允许记录日志
     */
    private boolean isAllowLog(String contextPath, String requestUri) {
        try {
            //去掉context path
            String plainRequestUri;
            // The prefix is stripped only for a non-root context path that the URI starts with.
            // For example, context path "/api" and URI "/api/user/1" give "/user/1", while a
            // context path of "/" leaves the URI as it is.
            if (!StringUtils.equals("/", contextPath) && StringUtils.startsWith(requestUri, contextPath)) {
                plainRequestUri = requestUri.substring(contextPath.length());
            } else {
                plainRequestUri = requestUri;
            }

            // These built-in patterns are matched against the stripped URI and take precedence
            // over the white list.
            if (ANT_PATH_MATCHER.match("/static/**", plainRequestUri)
                    || ANT_PATH_MATCHER.match("/webjars/**", plainRequestUri)
                    || ANT_PATH_MATCHER.match("/v3/api-docs/**", plainRequestUri)
                    || ANT_PATH_MATCHER.match("/swagger-ui/**", plainRequestUri)
                    || ANT_PATH_MATCHER.match("/doc.html", plainRequestUri)) {
                //命中内置的 静态资源地址、webjars、ui-html、swagger-ui地址，不记录日志
                return false;
            }

            // Unlike the checks around it, this call receives the full URI including the context
            // path.
            if (WebUtils.isStaticResources(requestUri, new ArrayList<>())) {
                //其它资源文件不记录
                return false;
            }

            //白名单中，则直接记录日志
            boolean isWhiteUri = Optional.ofNullable(whiteUriAntList)
                    .orElse(new ArrayList<>())
                    .stream().anyMatch(item -> PathUtils.antMatches(item, plainRequestUri));
            if (isWhiteUri) {
                return true;
            }

            //不在黑名单中，则记录日志
            boolean isBlackUri = Optional.ofNullable(blackUriAntList)
                    .orElse(new ArrayList<>())
                    .stream().anyMatch(item -> PathUtils.antMatches(item, plainRequestUri));
            // With a null or empty black list, every URI that reaches this point is logged.
            return !isBlackUri;
        } catch (Exception ex) {
            //识别出错时，不记录
            return false;
        }
    }


    /**
     * 获取XHeader
     *
     * @param httpServletRequest 请求
     * @return X-Headers
     */
    private XHeader getTraceInfo(HttpServletRequest httpServletRequest) {
        try {
            //从上下文中获取
            XHeader traceInfo = null;
            // An XHeader placed on the request by earlier code is the first source of both the
            // trace ID and the client fields.
            Object xHeaderObj = httpServletRequest.getAttribute("XHeader");
            if (xHeaderObj instanceof XHeader) {
                traceInfo = (XHeader) xHeaderObj;
            }

            //从 TraceId Header中获取
            String traceId = "";
            if (traceInfo != null && StringUtils.isNotBlank(traceInfo.getTraceId())) {
                traceId = traceInfo.getTraceId();
            }
            //如果request中没有，再次从Header中获取
            if (StringUtils.isBlank(traceId)) {
                // The trace ID header sent by the caller is the second source, so a
                // caller-supplied ID is reused.
                traceId = httpServletRequest.getHeader(HttpHeaderEnum.TRACE_ID.getCode());
            }
            //如果request中也没有，则创建一个
            if (StringUtils.isBlank(traceId)) {
                // A fresh UUID is created only when neither source has a non-blank value.
                traceId = RandomUtils.getUuid();
            }
            // Stored in the MDC under the same key that is used as the header name.
            setTraceId(traceId);

            //设置返回
            XHeader newTraceInfo = new XHeader();
            // A new object is built: string fields pass through StringUtils.getValue, a missing
            // userId becomes 0L, and the trace ID is the one resolved above.
            newTraceInfo.setTraceId(traceId);
            newTraceInfo.setDeviceType(traceInfo != null ? StringUtils.getValue(traceInfo.getDeviceType()) : "");
            newTraceInfo.setDeviceNo(traceInfo != null ? StringUtils.getValue(traceInfo.getDeviceNo()) : "");
            newTraceInfo.setVersion(traceInfo != null ? StringUtils.getValue(traceInfo.getVersion()) : "");
            newTraceInfo.setUserId((traceInfo != null && traceInfo.getUserId() != null) ? traceInfo.getUserId() : 0L);
            newTraceInfo.setJwtContent(traceInfo != null ? StringUtils.getValue(traceInfo.getJwtContent()) : "");
            //塞到上下文中，后续使用
            httpServletRequest.setAttribute("XHeader", newTraceInfo);

            // The returned object is the same instance stored as the "XHeader" attribute, which
            // updateTraceInfo later compares against.
            return newTraceInfo;
        } catch (Exception ignore) {
            //此步可能出错
            return new XHeader();
        }
    }

    /**
     * Failures are logged rather than thrown, so a failed MDC write does not stop the request.
     */
    private static void setTraceId(String traceId) {
        try {
            MDC.put(HttpHeaderEnum.TRACE_ID.getCode(), traceId);
        } catch (Exception ex) {
            log.error("setting traceId fail", ex);
        }
    }

    /**
     * 重新从request 设置xHeader参数
     */
    private void updateTraceInfo(HttpServletRequest request, XHeader traceInfo) {
        try {
            // Downstream code may have replaced the "XHeader" attribute with another object; its
            // client fields are copied into traceInfo.
            Object xHeaderObj = request.getAttribute("XHeader");
            XHeader xHeader = null;
            if (xHeaderObj instanceof XHeader) {
                xHeader = (XHeader) xHeaderObj;
            }
            // Nothing changes when either side is missing. The trace ID is never overwritten here,
            // so it stays equal to the one in the MDC.
            if (xHeader == null || traceInfo == null) {
                return;
            }
            //设置额外字段
            traceInfo.setDeviceType(xHeader.getDeviceType());
            traceInfo.setDeviceNo(xHeader.getDeviceNo());
            traceInfo.setVersion(xHeader.getVersion());
            traceInfo.setUserId(xHeader.getUserId());
            traceInfo.setJwtContent(xHeader.getJwtContent());
        } catch (Exception ex) {
            log.error("read request xHeader fail", ex);
        }
    }


    /**
     * 记录请求和返回详细内容
     *
     * @param httpServletRequest 请求
     * @param traceInfo          TraceInfo
     * @param startTime          开始时间
     */
    private void logRequestAndResponse(HttpServletRequest httpServletRequest
            , HttpServletResponse httpServletResponse
            , XHeader traceInfo
            , long startTime) {
        try {
            //忽略OPTIONS请求
            if (HttpMethodEnum.OPTIONS.isMatch(httpServletRequest.getMethod())) {
                return;
            }
            // The end time is taken before the body is built, so the work of logging is not
            // counted in costTime.
            long endTime = System.currentTimeMillis();
            // Falls back to "1.0.0" when the property is absent.
            String version = SpringUtils.getProperty("spring.application.version", "1.0.0");

            String applicationName = SpringUtils.getAppName();
            //重设xHeader内容
            updateTraceInfo(httpServletRequest, traceInfo);
            //ApiLogBody
            ApiLogBody apiLogBody = new ApiLogBody();
            apiLogBody.setVersion(version);
            apiLogBody.setTraceId(traceInfo != null ? traceInfo.getTraceId() : "");
            apiLogBody.setTraceInfo(traceInfo);
            apiLogBody.setServiceGroup("wjee");
            apiLogBody.setServiceName(applicationName);
            apiLogBody.setCostTime(endTime - startTime);
            // Null unless ApiLogAspect stored a Business on this request.
            apiLogBody.setBusiness(getBusinessInfo(httpServletRequest));

            //设置API日志的request部分
            setRequestLog(httpServletRequest, apiLogBody, startTime);

            //设置API日志的response部分
            setResponseLog(httpServletRequest, httpServletResponse, apiLogBody, endTime);

            // The guard avoids serializing the whole body when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug(JacksonUtils.toJson(apiLogBody));
            }

            //消息发布，告诉订阅者，可开始处理相关记录
            SpringUtils.publishEvent(new ApiLogEvent(this, apiLogBody));
        } catch (Exception exception) {
            // Any failure while building or publishing is logged at debug level only, and the
            // response is unaffected.
            log.debug("记录Api日志失败", exception);
        }
    }

    /**
     * 设置API日志的request部分
     *
     * @param httpServletRequest http request
     * @param apiLogBody         ApiLogBody
     * @param startTime          exec time
     */
    private void setRequestLog(HttpServletRequest httpServletRequest, ApiLogBody apiLogBody, long startTime) {
        try {
            String requestMethod = httpServletRequest.getMethod();
            //request
            apiLogBody.getRequest().setTimestamp(startTime);
            // getRequestURI keeps the context path and excludes the query string.
            apiLogBody.getRequest().setUrl(httpServletRequest.getRequestURI());
            apiLogBody.getRequest().setMethod(requestMethod);
            apiLogBody.getRequest().setContentType(httpServletRequest.getContentType());
            apiLogBody.getRequest().setEncoding(httpServletRequest.getCharacterEncoding());
            apiLogBody.getRequest().setClientIp(WebUtils.getRequestIp(httpServletRequest));

            //request body、header
            String reqContentType = httpServletRequest.getContentType();
            MediaType reqMediaType = null;
            if (StringUtils.isNotBlank(reqContentType)) {
                // A blank Content-Type leaves this null, and isMediaType rejects null, so such a
                // request can only record a body through the GET branch.
                reqMediaType = MediaType.valueOf(reqContentType);
            }

            // GET is checked first, so for GET only the query string is kept, securityFields masked
            // as in the bodies below. Example: {"query":"a=1&password=******"}.
            if (HttpMethodEnum.GET.name().equalsIgnoreCase(requestMethod)) {
                //Get请求,需要记录请求内容
                String queryString = Optional.ofNullable(httpServletRequest.getQueryString()).map(q -> Arrays.stream(q.split("&"))
                        .map(p -> CollectionUtils.containsIgnoreCase(securityFields, StringUtils.substringBefore(p, "="))
                                ? StringUtils.substringBefore(p, "=") + "=" + StringUtils.safeValue(StringUtils.substringAfter(p, "=")) : p)
                        .collect(Collectors.joining("&"))).orElse(null);
                // The masked query string is wrapped under a "query" key before serialization.
                Map<String, String> queryMap = MapUtils.of("query", queryString).ok();
                apiLogBody.getRequest().setBody(JacksonUtils.toJson(queryMap));
            } else if (isMediaType(reqMediaType, MediaType.APPLICATION_JSON)) {
                //JSON请求，输出到日志中
                Object requestBody = httpServletRequest.getAttribute("LogRequestBody");
                // The JSON body comes from the "LogRequestBody" attribute, not from the stream, so
                // downstream code must set it for a body to appear. Top-level fields named in
                // securityFields are masked, as form fields are below.
                String requestJson = JacksonUtils.toJsonLog(requestBody);
                // The serialized body is read back as a tree only so fields can be masked. Arrays
                // and scalars fail the ObjectNode check and are logged as serialized.
                JsonNode jsonNode = requestBody == null ? null : JacksonUtils.fromJson(requestJson);
                if (jsonNode instanceof ObjectNode) {
                    ObjectNode objectNode = (ObjectNode) jsonNode;
                    List<String> fieldNames = new ArrayList<>();
                    objectNode.fieldNames().forEachRemaining(fieldNames::add);
                    // Masked values are written as text through asText, so a masked number or
                    // object appears as a string in the log.
                    fieldNames.stream().filter(name -> CollectionUtils.containsIgnoreCase(securityFields, name))
                            .forEach(name -> objectNode.put(name, StringUtils.safeValue(objectNode.get(name).asText())));
                    requestJson = objectNode.toString();
                }
                apiLogBody.getRequest().setBody(requestJson);
            } else if (isMediaType(reqMediaType, MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA)) {
                //Form-data 或者 MULTIPART_FORM_DATA 请求
                Function<Map.Entry<String, String[]>, KV<String, Object>> convert = (entry) -> {
                    // Every value of a parameter is kept, and each value of a security field is
                    // masked. A null value array becomes an empty one, so the map gets no null
                    // values, which Collectors.toMap would reject; keys come from getParameterMap
                    // and are unique.
                    String parameterName = entry.getKey();
                    boolean isSecurityFields = CollectionUtils.containsIgnoreCase(securityFields, parameterName);
                    //值的处理
                    String[] mappingValue = Arrays.stream(Optional.ofNullable(entry.getValue()).orElse(new String[0]))
                            .map(v -> isSecurityFields ? StringUtils.safeValue(v) : v)
                            .toArray(String[]::new);
                    KV<String, Object> result = new KV<>();
                    result.setKey(parameterName);
                    result.setValue(mappingValue);
                    return result;
                };

                //表单参数处理
                Map<String, Object> parameterMap = Optional.ofNullable(httpServletRequest.getParameterMap())
                        .orElse(new HashMap<>(16))
                        .entrySet()
                        .stream()
                        .map(convert)
                        .collect(Collectors.toMap(KV::getKey, KV::getValue));


                //如果是文件上传，则要记录文件名、contentType等信息
                if (reqMediaType.isCompatibleWith(MediaType.MULTIPART_FORM_DATA)) {
                    // reqMediaType is non-null here because isMediaType has already matched it.
                    // Parts whose names are not form parameters are treated as uploads and
                    // recorded only by name, submitted file name and content type, for example
                    // {"field":"avatar","fileName":"a.png","mediaType":"image/png"}.
                    List<Map<String, String>> fileList = Optional.ofNullable(httpServletRequest.getParts())
                            .orElse(new ArrayList<>())
                            .stream()
                            .filter(s -> !parameterMap.containsKey(s.getName()))
                            .map(s -> MapBuilder
                                    .of("field", s.getName())
                                    .put("fileName", s.getSubmittedFileName())
                                    .put("mediaType", s.getContentType())
                                    .ok())
                            .collect(Collectors.toList());
                    // The list goes under the "files" key of the same map that holds the form
                    // fields.
                    parameterMap.put("files", fileList);
                }
                //输出到日志中
                String requestBodyJson = JacksonUtils.toJson(parameterMap);
                apiLogBody.getRequest().setBody(requestBodyJson);
            }

            //过滤request的Header，并输出到日志中
            List<Map<String, String>> requestHeaderList = WebUtils.getHeaders(httpServletRequest)
                    .entrySet()
                    .stream()
                    .filter((entry) -> isAllowHeader(entry.getKey()))
                    .map(item -> MapBuilder.of(item.getKey(), item.getValue()).ok())
                    .collect(Collectors.toList());
            apiLogBody.getRequest().setHeaders(JacksonUtils.toJson(requestHeaderList));
        } catch (IOException | ServletException ex) {
            // Only these checked exceptions, which getParts may throw, are caught here. Other
            // exceptions reach the catch in logRequestAndResponse, and then no event is published.
            log.error("setRequestLog fail", ex);
        }
    }

    /**
     * 设置API日志的response部分
     *
     * @param httpServletRequest  http request
     * @param httpServletResponse http response
     * @param apiLogBody          ApiLogBody
     * @param endTime             结束时间
     */
    private void setResponseLog(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ApiLogBody apiLogBody, long endTime) {
        try {
            //response body
            String respContentType = httpServletResponse.getContentType();
            // Status and headers are read after the chain, so they reflect what downstream code
            // set.
            apiLogBody.getResponse().setTimestamp(endTime);
            apiLogBody.getResponse().setStatus(httpServletResponse.getStatus());
            apiLogBody.getResponse().setContentType(respContentType);
            apiLogBody.getResponse().setEncoding(httpServletResponse.getCharacterEncoding());

            MediaType respMediaType = null;
            if (StringUtils.isNotBlank(respContentType)) {
                respMediaType = MediaType.valueOf(respContentType);
            }
            // Only JSON responses get a body and a bizCode. For example,
            // "application/json;charset=UTF-8" qualifies because media type parameters do not
            // affect compatibility.
            if (respMediaType != null && respMediaType.isCompatibleWith(MediaType.APPLICATION_JSON)) {
                //response body 输出到日志中
                Object responseBody = httpServletRequest.getAttribute("LogResponseBody");
                // As with the request body, this comes from the "LogResponseBody" attribute, which
                // downstream code has to set.
                String respBodyJson = JacksonUtils.toJsonLog(responseBody);
                apiLogBody.getResponse().setBody(respBodyJson);

                //输出返回数据的状态码
                JsonNode rootNode = JacksonUtils.fromJson(respBodyJson);
                // bizCode is read from the top-level "status" field of the logged JSON and
                // converted by StringUtils.getIntValue.
                String status = JacksonUtils.getChildNodeStringValue(rootNode, "status");
                apiLogBody.getResponse().setBizCode(StringUtils.getIntValue(status));
            }


            //response headers
            List<Map<String, String>> responseHeaderList = httpServletResponse.getHeaderNames()
                    .stream()
                    .filter(this::isAllowHeader)
                    .map(headerName -> {
                        // For a header set more than once, getHeader returns the first value.
                        String headerValue = httpServletResponse.getHeader(headerName);
                        return MapBuilder.of(headerName, headerValue).ok();
                    })
                    .collect(Collectors.toList());
            //headers 输出到日志中
            apiLogBody.getResponse().setHeaders(JacksonUtils.toJson(responseHeaderList));
        } catch (Exception ex) {
            // Unlike setRequestLog, this catches every exception, so a failure on the response
            // side still lets the event be published.
            log.error("setResponseLog fail", ex);
        }
    }


    /**
     * 获取需要记录的业务日志
     *
     * @param request 请求
     * @return 业务参数
     */
    private ApiLogBody.Business getBusinessInfo(HttpServletRequest request) {
        try {
            // The attribute name must match the one ApiLogAspect writes.
            Object business = request.getAttribute("LogBusiness");
            if (!(business instanceof ApiLogBody.Business)) {
                return null;
            }
            return (ApiLogBody.Business) business;
        } catch (Exception e) {
            log.error("getBusiness Log fail", e);
            return null;
        }
    }

    /**
     * 判断contentType是否在 类型范围内
     *
     * @param srcMediaType 原始类型
     * @param types        要比较的枚举
     * @return 是否包含
     */
    private boolean isMediaType(MediaType srcMediaType, MediaType... types) {
        // isCompatibleWith honors wildcards and ignores parameters; a null type, as from a blank
        // Content-Type, never matches.
        return srcMediaType != null && types != null && Arrays.stream(types).anyMatch(s -> s.isCompatibleWith(srcMediaType));
    }

    /**
     * 检查Header
     * 检查Header是否能够输出到日志中
     */
    private boolean isAllowHeader(String headerName) {
        try {
            // Applied to both request and response headers.
            if (!enableHeaders) {
                //关闭header输出时不输出
                return false;
            }
            //为空的过滤掉
            if (StringUtils.isBlank(headerName)) {
                return false;
            }
            //如果在白名单中，则需要输出
            if (CollectionUtils.containsIgnoreCase(whiteHeaders, headerName)) {
                // The white list is checked before the black list, and comparisons ignore case, so
                // "authorization" matches "Authorization".
                return true;
            }
            //如果不在黑名单中，则需要输出
            return !CollectionUtils.containsIgnoreCase(blackHeaders, headerName);
        } catch (Exception ex) {
            // Any failure hides the header rather than failing the log.
            return false;
        }
    }
}
