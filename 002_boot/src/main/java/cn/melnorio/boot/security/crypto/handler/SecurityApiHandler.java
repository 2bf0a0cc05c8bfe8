/*
 * Contract for a handler that unwraps a protected API request body, checks its access token and
 * wraps the response. Implementations are Spring Ordered. By default responses pass through
 * unchanged, the token is read from the Authorization field, the group is Annotation.class and the
 * order is 0.
 */
package cn.melnorio.boot.security.crypto.handler;

import cn.melnorio.commons.collection.Tuple2;
import cn.melnorio.commons.enums.HttpHeaderEnum;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.annotation.Annotation;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.Ordered;

public interface SecurityApiHandler extends Ordered {

    /**
     * 处理请求参数
     *
     * @param rawReqJson 原始json
     * @return 处理后的json和token
     */
    Tuple2<String, String> handleRequest(String rawReqJson);

    /**
     * 验证token
     *
     * @param token access_token
     * @return 验证结果
     */
    boolean handleVerifyToken(String token);

    /**
     * 处理返回参数
     * 默认直接返回
     *
     * @param rawRepJson 原始返回json
     * @return 处理后的返回json
     */
    default String handleResponse(String rawRepJson) {
        return rawRepJson;
    }

    /**
     * 获取token的字段
     *
     * @return string
     */
    default String getTokenField() {
        return HttpHeaderEnum.AUTHORIZATION.getCode();
    }

    /**
     * 组名，默认Annotation
     *
     * @return 组名
     */
    default Class<? extends Annotation> group() {
        return Annotation.class;
    }

    @Override
    default int getOrder() {
        return 0;
    }

    /**
     * Looks the key up in the parsed body first and falls back to the request header only when the
     * body value is blank. Any exception, or a missing header, yields an empty string, so callers
     * never get null.
     */
    default String getParamValue(HttpServletRequest request, Map<String, String> params, String key) {
        String value;
        try {
            value = params.get(key);
            if (StringUtils.isBlank(value)) {
                value = request.getHeader(key);
            }
        } catch (Exception e) {
            return "";
        }
        return value != null ? value : "";
    }

}
