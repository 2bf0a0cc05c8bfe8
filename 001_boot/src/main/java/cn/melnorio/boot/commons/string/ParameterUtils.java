package cn.melnorio.boot.commons.string;

import cn.melnorio.boot.commons.utils.DateFormatUtils;
import cn.melnorio.commons.crypto.EncodeUtils;
import cn.melnorio.commons.domain.Paging;
import cn.melnorio.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.MapUtils;
import org.springframework.web.util.HtmlUtils;

public class ParameterUtils {

    /**
     * 将参数转换为ascii参数
     *
     * @param paramMap  参数
     * @param isAsc     升序
     * @param isUrlCode url编码
     * @return ascii字符串
     */
    public static String paramAsciiOrder(Map<String, String> paramMap, boolean isAsc, boolean isUrlCode) {
        // A null map throws NullPointerException here. An empty map yields an empty string.
        List<Map.Entry<String, String>> entryList = new ArrayList<>(paramMap.entrySet());

        // Keys sort by natural String order, which for ASCII keys is ASCII order. A null key makes
        // the sort throw.
        Collections.sort(entryList, Comparator.comparing(Map.Entry::getKey));
        if (!isAsc) {
            Collections.reverse(entryList);
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : entryList) {
            // Only values are encoded; keys are appended as they are.
            String value = isUrlCode ? EncodeUtils.urlEncode(entry.getValue()) : entry.getValue();
            builder.append("&")
                    .append(entry.getKey())
                    .append("=")
                    .append(value);
        }
        // Drops the leading "&". Example: {b=2, a=1} gives "a=1&b=2", or "b=2&a=1" when isAsc is
        // false.
        if (builder.length() > 0) {
            builder.deleteCharAt(0);
        }
        return builder.toString();
    }

    public static String getValue(Map<String, Object> paramMap, String paramCode) {
        // This variant HTML-escapes the value by default.
        return getValue(paramMap, paramCode, true);
    }

    /**
     * 获取map中的某个值
     *
     * @param paramMap   map
     * @param paramCode  code
     * @param isSafeHtml 是否去除html
     * @return result
     */
    public static String getValue(Map<String, Object> paramMap, String paramCode, boolean isSafeHtml) {
        if (MapUtils.isEmpty(paramMap) || StringUtils.isBlank(paramCode)) {
            return null;
        }
        Object value = paramMap.get(paramCode);
        // The value is trimmed before escaping, e.g. " <b> " becomes "&lt;b&gt;".
        return value == null ? null : isSafeHtml ? HtmlUtils.htmlEscape(String.valueOf(value).trim()) : String.valueOf(value).trim();
    }

    /**
     * 从Map中获取值
     *
     * @param paramMap     请求参数
     * @param paramCode    paramCode
     * @param defaultValue 默认值
     * @return string
     */
    public static String getValue(Map<String, String> paramMap, String paramCode, String defaultValue) {
        if (MapUtils.isEmpty(paramMap) || StringUtils.isBlank(paramCode) || !paramMap.containsKey(paramCode)) {
            return defaultValue;
        }
        // An absent key and a key mapped to null both give defaultValue. Unlike the Object map
        // variant, the value is returned untrimmed and unescaped.
        return paramMap.get(paramCode) == null ? defaultValue : paramMap.get(paramCode);
    }

    /**
     * 从Map中获取值
     *
     * @param paramMap  请求参数
     * @param paramCode 保存参数名
     * @param def       defaultValue
     * @return int value
     */
    public static Integer getIntValue(Map<String, Object> paramMap, String paramCode, Integer def) {
        // Read without HTML escaping, only trimmed.
        final String value = getValue(paramMap, paramCode, false);
        return StringUtils.getIntValue(value, def);
    }

    /**
     * 从Map中获取值
     *
     * @param paramMap  请求参数
     * @param paramCode 保存参数名
     * @param def       defaultValue
     * @return long value
     */
    public static Long getLongValue(Map<String, Object> paramMap, String paramCode, Long def) {
        final String value = getValue(paramMap, paramCode, false);
        return StringUtils.getLongValue(value, def);
    }

    /**
     * 获取分页数据
     *
     * @param paramMap        请求参数
     * @param pageNoField      pageNo字段名
     * @param pageLimitField   pageLimit字段名
     * @param defaultPageNo    默认pageNo
     * @param defaultPageSize 默认pageSize
     * @return Paging
     */
    public static Paging getPaging(Map<String, Object> paramMap, String pageNoField, String pageLimitField, int defaultPageNo, int defaultPageSize) {
        if (paramMap == null || StringUtils.isAnyBlank(pageNoField, pageLimitField)) {
            return null;
        }
        int pageNo = getIntValue(paramMap, pageNoField, defaultPageNo);
        int pageLimit = getIntValue(paramMap, pageLimitField, defaultPageSize);
        // Values below 1 fall back to the defaults. For example, pageNo=0 and limit=-5 with the
        // default arguments give Paging(1, 20). Returns null if the map is null or either field
        // name is blank.
        return new Paging(pageNo < 1 ? defaultPageNo : pageNo, pageLimit < 1 ? defaultPageSize : pageLimit);
    }

    /**
     * 获取分页数据
     *
     * @param paramMap      请求参数
     * @param pageNoField    pageNo字段名
     * @param pageLimitField pageLimit字段名
     * @return Paging
     */
    public static Paging getPaging(Map<String, Object> paramMap, String pageNoField, String pageLimitField) {
        return getPaging(paramMap, pageNoField, pageLimitField, 1, 20);
    }

    public static HttpSession getSession(HttpServletRequest request) {
        // Creates a session when none exists, so every caller, including plain reads, may start a
        // new session.
        return request.getSession(true);
    }

    public static String getValue(HttpServletRequest request, String param) {
        // A missing parameter yields an empty string, not null.
        return getValue(request, param, "");
    }

    /**
     * 从request中获取值
     *
     * @param request   请求
     * @param paramCode paramCode
     * @param def       默认值
     * @return string value
     */
    public static String getValue(HttpServletRequest request, String paramCode, String def) {
        if (request == null || StringUtils.isBlank(paramCode)) {
            return def;
        }
        // Only the first value of a repeated parameter is read. It is trimmed but, unlike the map
        // variant, never HTML-escaped.
        Object paramValue = request.getParameter(paramCode);
        if (paramValue == null) {
            return def;
        }
        return String.valueOf(paramValue).trim();
    }

    /**
     * 从request中获取值
     *
     * @param request   请求
     * @param paramCode 保存参数名
     * @param def       defaultValue
     * @return Integer value
     */
    public static Integer getIntValue(HttpServletRequest request, String paramCode, Integer def) {
        // The two-argument lookup is used, so a missing parameter reaches StringUtils.getIntValue
        // as an empty string together with def.
        final String value = getValue(request, paramCode);
        return StringUtils.getIntValue(value, def);
    }

    /**
     * 从request中获取值
     *
     * @param request   请求
     * @param paramCode 保存参数名
     * @return Integer value
     */
    public static Integer getIntValue(HttpServletRequest request, String paramCode) {
        return getIntValue(request, paramCode, null);
    }

    /**
     * 从request中获取值
     *
     * @param request   请求
     * @param paramCode 保存参数名
     * @param def       defaultValue
     * @return Long value
     */
    public static Long getLongValue(HttpServletRequest request, String paramCode, Long def) {
        final String value = getValue(request, paramCode);
        return StringUtils.getLongValue(value, def);
    }

    /**
     * 获取long值
     *
     * @param request   请求
     * @param paramCode 保存参数名
     * @return Long value
     */
    public static Long getLongValue(HttpServletRequest request, String paramCode) {
        return getLongValue(request, paramCode, null);
    }

    /**
     * 从request中获取DateTime值
     *
     * @param request    请求参数
     * @param paramCode  paramCode
     * @param dateFormat dateFormat
     * @return Date value
     */
    public static Date getDateValue(HttpServletRequest request, String paramCode, String dateFormat) {
        final String value = getValue(request, paramCode);
        return DateFormatUtils.parse(value, dateFormat);
    }

    /**
     * 从request中获取Date值
     *
     * @param request   请求参数
     * @param paramCode paramCode
     * @return Date value
     */
    public static Date getDateValue(HttpServletRequest request, String paramCode) {
        return ParameterUtils.getDateValue(request, paramCode, "yyyy-MM-dd");
    }

    /**
     * 从Session中获取值
     *
     * @param request   请求参数
     * @param paramCode paramCode
     * @return session value
     */
    public static String getSessionValue(HttpServletRequest request, String paramCode) {
        if (request == null || StringUtils.isBlank(paramCode)) {
            return null;
        }
        // Reading a value creates a session if the request had none.
        HttpSession session = getSession(request);
        Object paramValue = session.getAttribute(paramCode);
        if (paramValue == null) {
            return null;
        }
        return String.valueOf(paramValue).trim();
    }

    /**
     * 设置session
     */
    public static String setSessionValue(HttpServletRequest request, String code, String value) {
        // A blank code or value stores nothing and returns null, so this cannot clear an
        // attribute.
        if (request == null || StringUtils.isAnyBlank(code, value)) {
            return null;
        }
        HttpSession session = getSession(request);
        session.setAttribute(code, value);
        // Returns the id of the session the value was stored in.
        return session.getId();
    }

    public static String setRandomSessionValue(HttpServletRequest request, String scene, String value) {
        // The attribute key is "image_random_" plus scene; scene "login" is stored under
        // "image_random_login". getRandomSessionValue must be given the same scene.
        return setSessionValue(request, "image_random_" + scene, value);
    }

    public static String getRandomSessionValue(HttpServletRequest request, String scene) {
        return getSessionValue(request, "image_random_" + scene);
    }

    /**
     * 获取分页数据
     *
     * @param request         请求参数
     * @param pageNoField      pageNo字段名
     * @param pageLimitField   pageLimit字段名
     * @param defaultPageNo    默认pageNo
     * @param defaultPageLimit 默认pageSize
     * @return Paging
     */
    public static Paging getPaging(HttpServletRequest request, String pageNoField, String pageLimitField, int defaultPageNo, int defaultPageLimit) {
        if (request == null || StringUtils.isAnyBlank(pageNoField, pageLimitField)) {
            return null;
        }
        int pageNo = getIntValue(request, pageNoField, defaultPageNo);
        int pageSize = getIntValue(request, pageLimitField, defaultPageLimit);
        // Same fallback as the map variant: values below 1 are replaced by the defaults.
        return new Paging(pageNo < 1 ? defaultPageNo : pageNo, pageSize < 1 ? defaultPageLimit : pageSize);
    }

    /**
     * 获取分页数据
     *
     * @param request         请求参数
     * @param pageNoField      pageNo字段名
     * @param pageLimitField   pageLimit字段名
     * @return Paging
     */
    public static Paging getPaging(HttpServletRequest request, String pageNoField, String pageLimitField) {
        return getPaging(request, pageNoField, pageLimitField, 1, 20);
    }

}
