package cn.melnorio.boot.web;

import cn.melnorio.commons.crypto.EncodeUtils;
import cn.melnorio.commons.domain.Paging;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.HttpHeaderEnum;
import cn.melnorio.commons.enums.HttpMethodEnum;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.io.FileUtils;
import cn.melnorio.commons.lang.DateUtils;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.commons.lang.html.HtmlUtils;

import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * WebUtils
 *
 */
public class WebUtils {

    private WebUtils() {
    }

    /**
     * 判断是否是CORS跨域请求
     *
     * @param request request
     * @return boolean
     */
    public static boolean isCorsRequest(HttpServletRequest request) {
        return request.getHeader(HttpHeaderEnum.ORIGIN.getCode()) != null;
    }

    /**
     * 判断是否是CORS预请求
     *
     * @param request request
     * @return boolean
     */
    public static boolean isPreFlightRequest(HttpServletRequest request) {
        String reqMethod = request.getMethod();
        String optionsMethod = HttpMethodEnum.OPTIONS.name();
        boolean isMethodOptions = StringUtils.equalsIgnoreCase(optionsMethod, reqMethod);
        boolean isCorsRequest = isCorsRequest(request);
        String requestHeader = request.getHeader(HttpHeaderEnum.ACCESS_CONTROL_REQUEST_METHOD.getCode());
        return isCorsRequest && (isMethodOptions) && requestHeader != null;
    }

    /**
     * 跨域请求允许通过
     *
     * @param request  request
     * @param response response
     */
    public static void allowCorsOnce(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader(HttpHeaderEnum.ORIGIN.getCode());
        response.setHeader(HttpHeaderEnum.ACCESS_CONTROL_ALLOW_ORIGIN.getCode(), origin);
        response.setHeader(HttpHeaderEnum.ACCESS_CONTROL_ALLOW_CREDENTIALS.getCode(), "true");
    }

    /**
     * 获取发起请求的IP
     *
     * @param request request
     * @return IP address
     */
    public static String getRequestIp(HttpServletRequest request) {
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }

    /**
     * 获取当前服务器IP
     *
     * @return IP address
     */
    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new BizException("Get Local IP Fail", e);
        }
    }

    /**
     * 设置PV请求base header信息
     *
     * @param response    response
     * @param contentType contentType
     */
    public static void setViewHeader(HttpServletResponse response, String contentType) {
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType(contentType + ";charset=gb2312");
    }

    /**
     * 设置文件下载相关header头
     *
     * @param response   response
     * @param fileName   fileName
     * @param fileLength fileLength
     */
    public static void setDownloadHeader(HttpServletResponse response, String fileName, String fileLength) {
        String fileNameEncoded = EncodeUtils.urlEncode(fileName).replace("+", "%20");
        response.addHeader("Content-Disposition", "attachment;filename=" + fileNameEncoded + ";filename*=utf-8''" + fileNameEncoded);
        if (StringUtils.isNotBlank(fileLength)) {
            response.addHeader("Content-Length", fileLength);
        }
    }

    /**
     * 设置导出office头信息
     *
     * @param response response
     * @param fileName fileName
     */
    public static void setDownloadOfficeHeader(HttpServletResponse response, String fileName) {
        setDownloadHeader(response, fileName, null);
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8");
    }

    /**
     * 判断是否是AJAX请求
     *
     * @param request request
     * @return true/false
     */
    public static boolean isAjaxRequest(HttpServletRequest request) {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }

    /**
     * 判断是否是JSON请求
     *
     * @param request request
     * @return true/false
     */
    public static boolean isApplicationJsonRequest(HttpServletRequest request) {
        String contentType = request.getContentType();
        if (StringUtils.isBlank(contentType)) {
            contentType = request.getHeader(HttpHeaderEnum.CONTENT_TYPE.getCode());
        }
        return StringUtils.startsWith(contentType, "application/json");
    }

    /**
     * 判断是否是GET/POST类型请求
     *
     * @param request request
     * @return true/false
     */
    public static boolean isGetOrPostMethod(HttpServletRequest request) {
        String method = request.getMethod();
        return Arrays.asList("GET", "POST").contains(method.toUpperCase());
    }

    /**
     * 是否是静态资源
     *
     * @param uri               uri
     * @param otherStaticTypes  otherStaticTypes
     * @return true/false
     */
    public static boolean isStaticResources(String uri, List<String> otherStaticTypes) {
        if (StringUtils.isBlank(uri)) {
            return false;
        }
        String fileName = FileUtils.getFileName(uri);
        String suffix = FileUtils.getSuffix(fileName, false);
        if (StringUtils.isBlank(suffix)) {
            return false;
        }
        List<String> staticTypes = new ArrayList<>(Arrays.asList("jpg", "jpeg", "png", "gif", "ico", "css", "js"));
        List<String> extList = Optional.ofNullable(otherStaticTypes).orElse(new ArrayList<>()).stream().map(StringUtils::lowerCase).collect(Collectors.toList());
        staticTypes.addAll(extList);
        return staticTypes.contains(suffix.toLowerCase());
    }

    /**
     * write to http response
     *
     * @param response response
     * @param content  content
     */
    public static void writeJson(HttpServletResponse response, String content) {
        try {
            response.setHeader("Content-Type", "application/json;charset=UTF-8");
            Writer writer = response.getWriter();
            writer.write(content);
            writer.flush();
        } catch (Exception e) {
            throw new BizException("write content to response fail", e);
        }
    }

    /**
     * write to http response
     *
     * @param response   response
     * @param statusEnum statusEnum
     */
    public static void writeJson(HttpServletResponse response, ApiStatusEnum statusEnum) {
        writeJson(response, R.fail(statusEnum));
    }

    /**
     * write to http response
     *
     * @param response response
     * @param r        content
     */
    public static void writeJson(HttpServletResponse response, R<?> r) {
        writeJson(response, JacksonUtils.toJson(r));
    }

    /**
     * write to http response
     *
     * @param response response
     * @param statusEnum statusEnum
     * @param consumer consumer
     */
    public static void writeJson(HttpServletResponse response, ApiStatusEnum statusEnum, Consumer<R<?>> consumer) {
        R<?> fail = R.fail(statusEnum);
        if (consumer != null) {
            consumer.accept(fail);
        }
        writeJson(response, JacksonUtils.toJson(fail));
    }


    /**
     * 获取请求URI
     *
     * @param request request
     * @return uri
     */
    public static String getRequestUri(HttpServletRequest request) {
        String context = request.getContextPath();
        String fullUri = request.getRequestURI();
        if (StringUtils.isBlank(context) || StringUtils.equals("/", context)) {
            return fullUri;
        }
        if (!StringUtils.startsWith(fullUri, context)) {
            return fullUri;
        }
        return fullUri.substring(context.length());
    }

    /**
     * 获取Headers Map
     *
     * @param request request
     * @return header Map
     */
    public static Map<String, String> getHeaders(HttpServletRequest request) {
        LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String header = request.getHeader(headerName);
            headerMap.put(headerName, StringUtils.getValue(header));
        }
        return headerMap;
    }

    /**
     * 获取指定的Header
     *
     * @param request request
     * @param name    name
     * @return value
     */
    public static String getHeader(HttpServletRequest request, String name) {
        String header = request.getHeader(name);
        return StringUtils.getValue(header, "");
    }

    /**
     * get session
     *
     * @param request request
     * @return HttpSession
     */
    public static HttpSession getSession(HttpServletRequest request) {
        return request.getSession(true);
    }

    /**
     * get param value
     *
     * @param request request
     * @param name    name
     * @return value
     */
    public static String getValue(HttpServletRequest request, String name) {
        return getValue(request, name, "");
    }

    /**
     * get param value or default value
     *
     * @param request request
     * @param name    name
     * @param def     def
     * @return value or default
     */
    public static String getValue(HttpServletRequest request, String name, String def) {
        return getValue(request, name, def, true);
    }

    /**
     * get param value or default value
     *
     * @param request  request
     * @param name     name
     * @param def      def
     * @param isSafeH5 是否防H5标签
     * @return value
     */
    public static String getValue(HttpServletRequest request, String name, String def, boolean isSafeH5) {
        if (request == null || StringUtils.isBlank(name)) {
            return def;
        }
        Object paramValue = request.getParameter(name);
        if (paramValue == null) {
            return def;
        }
        String result = String.valueOf(paramValue).trim();
        return isSafeH5 ? HtmlUtils.htmlEscape(result) : result;
    }

    /**
     * get Integer param value or default value
     *
     * @param request      request
     * @param name         name
     * @param defaultValue def
     * @return int or default
     */
    public static Integer getIntValue(HttpServletRequest request, String name, Integer defaultValue) {
        String value = getValue(request, name);
        return StringUtils.getIntValue(value, defaultValue);
    }

    /**
     * get Integer param value or default value
     *
     * @param request      request
     * @param name         name
     * @return int value or default
     */
    public static Integer getIntValue(HttpServletRequest request, String name) {
        return getIntValue(request, name, null);
    }

    /**
     * get Long param value or default value
     *
     * @param request      request
     * @param name         name
     * @param defaultValue def
     * @return value or default
     */
    public static Long getLongValue(HttpServletRequest request, String name, Long defaultValue) {
        String value = getValue(request, name);
        return StringUtils.getLongValue(value, defaultValue);
    }

    /**
     * get Long param value or default value
     *
     * @param request    request
     * @param name       name
     * @return value or default
     */
    public static Long getLongValue(HttpServletRequest request, String name) {
        return getLongValue(request, name, null);
    }

    /**
     * get Date param value or default value
     *
     * @param request request
     * @param name    name
     * @param format  format
     * @return value or default
     */
    public static Date getDateValue(HttpServletRequest request, String name, String format) {
        String value = getValue(request, name);
        return DateUtils.parse(value, format);
    }

    /**
     * get Date param value or default value
     *
     * @param request   request
     * @param name      name
     * @return Date
     */
    public static Date getDateValue(HttpServletRequest request, String name) {
        return getDateValue(request, name, "yyyy-MM-dd");
    }

    /**
     * get session value
     *
     * @param request request
     * @param name    name
     * @return value or default
     */
    public static String getSessionValue(HttpServletRequest request, String name) {
        return getSessionValue(request, name, false);
    }

    /**
     * get session value
     *
     * @param request       request
     * @param name          name
     * @param cleanAfterGet cleanAfterGet
     * @return value
     */
    public static String getSessionValue(HttpServletRequest request, String name, boolean cleanAfterGet) {
        try {
            if (request == null || StringUtils.isBlank(name)) {
                return null;
            }
            Object paramValue = getSession(request).getAttribute(name);
            if (paramValue == null) {
                return null;
            }
            return String.valueOf(paramValue).trim();
        } finally {
            if (cleanAfterGet) {
                clearSessionValue(request, name);
            }
        }
    }

    /**
     * clean session value
     *
     * @param request request
     * @param name    name
     */
    public static void clearSessionValue(HttpServletRequest request, String name) {
        if (request == null || StringUtils.isBlank(name)) {
            return;
        }
        getSession(request).removeAttribute(name);
    }

    /**
     * set session value
     *
     * @param request request
     * @param name    name
     * @param value   value
     * @return sessionId
     */
    public static String setSessionValue(HttpServletRequest request, String name, String value) {
        if (request == null || StringUtils.isAnyBlank(name, value)) {
            return name;
        }
        HttpSession session = getSession(request);
        session.setAttribute(name, value);
        return session.getId();
    }

    /**
     * get page param
     *
     * @param request        request
     * @param pageNoField    pageNoField
     * @param pageLimitField pageLimitField
     * @param defaultPageNo  defaultPageNo
     * @param defaultPageSize defaultPageSize
     * @return page
     */
    public static Paging getPaging(HttpServletRequest request, String pageNoField, String pageLimitField, int defaultPageNo, int defaultPageSize) {
        if (StringUtils.isAnyBlank(pageNoField, pageLimitField)) {
            return null;
        }
        int pageNo = getIntValue(request, pageNoField, defaultPageNo);
        int pageSize = getIntValue(request, pageLimitField, defaultPageSize);
        return new Paging(pageNo, pageSize);
    }


    /**
     * get page param
     *
     * @param request        request
     * @param pageNoField    pageNoField
     * @param pageLimitField pageLimitField
     * @return page
     */
    public static Paging getPaging(HttpServletRequest request, String pageNoField, String pageLimitField) {
        return getPaging(request, pageNoField, pageLimitField, 1, 20);
    }

    /**
     * get cookie value by name
     *
     * @param request request
     * @param name name
     * @return cookie value
     */
    public static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null || cookies.length == 0) {
            return null;
        }
        Cookie cookie = Arrays.stream(cookies)
                .filter(item -> StringUtils.equals(name, item.getName())).findFirst().orElse(null);
        return cookie != null ? cookie.getValue() : null;
    }

    /**
     * 获取访问的简短URL
     *
     * @param request HttpServletRequest
     * @return 简短URL
     */
    public static String getPlainRequestUrl(HttpServletRequest request) {
        String context = request.getContextPath();
        String requestUri = request.getRequestURI();
        String plainRequestUri;
        if (!StringUtils.equals("/", context) && StringUtils.startsWith(requestUri, context)) {
            plainRequestUri = requestUri.substring(context.length());
        } else {
            plainRequestUri = requestUri;
        }
        return plainRequestUri;
    }
}
