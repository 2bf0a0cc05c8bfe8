/*
 * Gives the request and response logging advices two helpers that turn headers and bodies into
 * JSON for log lines, masking credential headers and password-like top-level body fields.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.logging.api.ApiLoggingFilter;
import cn.melnorio.boot.commons.string.JacksonUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpHeaders;

/**
 * @ 描述：请求/响应日志打印基类
 */
public abstract class AbstractRestLoggingBodyAdvice {

    /**
     * 换行符
     */
    protected static final String WRAP = "\n";

    /**
     * 日志中隐藏值的报文字段(名称不区分大小写)
     */
    protected static final List<String> SECURITY_FIELDS = Arrays.asList("password", "repassword");

    /**
     * 头信息转json, 凭证头(ApiLoggingFilter的)的值记为******
     */
    protected static String safeHeaders(HttpHeaders headers) {
        // A copy is built so the live headers are not changed; each credential header keeps its
        // name, but its whole value list becomes one ****** entry.
        HttpHeaders safeHeaders = new HttpHeaders();
        headers.forEach((name, values) -> safeHeaders.put(name, ApiLoggingFilter.isCredentialHeader(name)
                ? Collections.singletonList("******") : values));
        return JacksonUtils.toJson(safeHeaders);
    }

    /**
     * 报文转json, 顶层安全字段的值记为******
     */
    protected static String safePayload(Object body) {
        String json = JacksonUtils.toJson(body);
        JsonNode node = JacksonUtils.getJsonNode(json);
        // Arrays, strings and other non-object JSON are returned unmasked.
        if (!(node instanceof ObjectNode)) {
            return json;
        }
        List<String> fieldNames = new ArrayList<>();
        // Names are collected first so the node is not changed while its field iterator is open.
        node.fieldNames().forEachRemaining(fieldNames::add);
        // The match ignores case and covers top-level fields only, e.g.
        // {"Password":"x","user":{"password":"y"}} masks Password but not the nested field.
        fieldNames.stream().filter(name -> SECURITY_FIELDS.stream().anyMatch(name::equalsIgnoreCase))
                .forEach(name -> ((ObjectNode) node).put(name, "******"));
        return node.toString();
    }

}
