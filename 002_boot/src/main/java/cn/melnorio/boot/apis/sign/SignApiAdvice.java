/*
 * Checks request bodies for controller methods or classes marked with SignApi before Spring
 * converts them into parameters. The raw body is read as UTF-8 and handed to the handler picked
 * for the annotation's group, which checks the signature and returns the business payload. If the
 * annotation's token flag is set, a token is taken from the Authorization header, then from the
 * body field of that name, then from the cookie of that name. The handler validates that token,
 * the field is dropped, and the remaining map is written back as the new body. Failures that are
 * not BizException or BusinessException are wrapped as FAILURE_SIGN in the signing step and as
 * FAILURE_401 in the token step.
 */
package cn.melnorio.boot.apis.sign;

import cn.melnorio.boot.annotation.SignApi;
import cn.melnorio.boot.context.RestHttpInputMessage;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.crypto.EncodeUtils;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.extra.spring.SpringUtils;
import cn.melnorio.commons.io.IOUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

/**
 * 接口验签与接口鉴权
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE + 500)
public class SignApiAdvice implements RequestBodyAdvice {

    private static final Logger log = LoggerFactory.getLogger(SignApiAdvice.class);

    /**
     * Handlers keyed by the annotation group class; a group may list several, and
     * getSignApiHandler uses the one with the lowest order value.
     */
    private final Map<Class<?>, List<SignApiHandler>> handlerMap;

    public SignApiAdvice(final Map<Class<?>, List<SignApiHandler>> handlerMap) {
        this.handlerMap = handlerMap;
    }

    @Override
    public boolean supports(@NonNull MethodParameter methodParameter,
                            @NonNull Type targetType,
                            @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // RequestMapping类
        Class<?> controllerClz = methodParameter.getDeclaringClass();
        // RequestMapping方法
        Method executeMethod = methodParameter.getMethod();
        // True when either the controller class or the handler method carries SignApi; a null
        // method falls back to the class check alone.
        return controllerClz.isAnnotationPresent(SignApi.class) ||
                (executeMethod != null && executeMethod.isAnnotationPresent(SignApi.class));
    }

    @NonNull
    @Override
    public HttpInputMessage beforeBodyRead(@NonNull HttpInputMessage inputMessage,
                                           @NonNull MethodParameter parameter,
                                           @NonNull Type targetType,
                                           @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        if (log.isDebugEnabled()) {
            log.debug("RequestBody::beforeBodyRead::{}", this.getClass().getName());
        }
        // 接口签名注解
        SignApi annotatedSignApi = getAnnotatedSignApi(parameter);
        // 签名
        if (annotatedSignApi == null) {
            // Reached when the parameter has no method, because getAnnotatedSignApi returns null
            // then even if the class carries SignApi.
            throw new BizException("签名注解配置不正确");
        }
        SignApiHandler signApiHandler = getSignApiHandler(annotatedSignApi);
        String bodyContent;
        //验签
        try {
            // The missing-handler check sits inside the try, so its exception is rethrown as-is if
            // it is a BizException or BusinessException and wrapped as FAILURE_SIGN otherwise.
            Asserts.isTrue(signApiHandler != null, "签名处理器缺失");
            String content = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
            // The original stream has now been consumed, so every return below builds a new input
            // message from the handler's output rather than the raw body.
            bodyContent = signApiHandler.sign(content);
        } catch (BizException | BusinessException e) {
            // Caught first so exceptions that already carry a business status pass through
            // unchanged instead of being rewrapped by the generic catch.
            throw e;
        } catch (Exception e) {
            throw new BizException(ApiStatusEnum.FAILURE_SIGN, e);
        }
        // 认证
        try {
            // Without token checking, the handler's output becomes the body as-is; it need not be
            // a JSON object in this branch.
            if (!annotatedSignApi.token()) {
                return new RestHttpInputMessage(inputMessage.getHeaders(),
                        IOUtils.toInputStream(bodyContent, StandardCharsets.UTF_8));
            }
            //请求Body数据转Map
            Map<String, String> allRequestMap = JacksonUtils.convertMap(bodyContent);
            //header
            String tokenKey = "Authorization";
            // Header names are matched case-insensitively; several values are joined with no
            // separator, so ["a", "b"] yields "ab".
            Map.Entry<String, List<String>> entryHeader = inputMessage.getHeaders().entrySet().stream().filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), tokenKey)).findFirst().orElse(null);
            String xAuthToken = entryHeader == null ? "" : StringUtils.join(entryHeader.getValue(), "");
            //body
            if (StringUtils.isBlank(xAuthToken) && MapUtils.isNotEmpty(allRequestMap) && allRequestMap.containsKey(tokenKey)) {
                // The body field is used only when the header gave a blank value.
                xAuthToken = MapUtils.getValue(allRequestMap, tokenKey);
            }
            //cookie
            if (StringUtils.isBlank(xAuthToken)) {
                HttpServletRequest request = SpringUtils.getRequest();
                // Last fallback: the cookie value is URL-decoded before use.
                xAuthToken = EncodeUtils.urlDecode(WebUtils.getCookieValue(request, tokenKey));
            }
            Asserts.isTrue(StringUtils.isNotBlank(xAuthToken), "认证Token缺失");
            // Presence is asserted before validation so a missing token gets its own message.
            // After this passes, the token field is removed and the map is re-serialized, so the
            // controller never receives it.
            Asserts.isTrue(signApiHandler.token(xAuthToken), "认证Token验证不通过");
            // 默认删除认证Token字段
            allRequestMap.remove(tokenKey);
            //替换InputStream
            return new RestHttpInputMessage(inputMessage.getHeaders(), IOUtils.toInputStream(JacksonUtils.toJson(allRequestMap), StandardCharsets.UTF_8));
        } catch (BizException | BusinessException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure during token lookup or validation, such as a body that is not a
            // JSON object, is reported as FAILURE_401.
            throw new BizException(ApiStatusEnum.FAILURE_401, e);
        }
    }

    @NonNull
    @Override
    public Object afterBodyRead(@NonNull Object body,
                                @NonNull HttpInputMessage inputMessage,
                                @NonNull MethodParameter parameter,
                                @NonNull Type targetType,
                                @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // The body is already rewritten in beforeBodyRead, so the converted object is returned
        // unchanged.
        return body;
    }

    @Override
    public Object handleEmptyBody(Object body,
                                  @NonNull HttpInputMessage inputMessage,
                                  @NonNull MethodParameter parameter,
                                  @NonNull Type targetType,
                                  @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    /**
     * 获取方法上的注解信息
     *
     * @param returnType 方法描述
     * @return 接口签名注解
     */
    private SignApi getAnnotatedSignApi(MethodParameter returnType) {
        // RequestMapping类
        Class<?> controllerClz = returnType.getDeclaringClass();
        // RequestMapping方法
        Method executeMethod = returnType.getMethod();
        // 本质是拦截RequestMapping方法
        if (executeMethod == null) {
            return null;
        }
        SignApi methodAnnotation = null;
        if (executeMethod.isAnnotationPresent(SignApi.class)) {
            // A method-level annotation takes precedence; the class-level one is used only when
            // the method has none.
            methodAnnotation = executeMethod.getDeclaredAnnotation(SignApi.class);
        }
        if (methodAnnotation == null && controllerClz.isAnnotationPresent(SignApi.class)) {
            methodAnnotation = controllerClz.getDeclaredAnnotation(SignApi.class);
        }
        return methodAnnotation;
    }

    public SignApiHandler getSignApiHandler(SignApi signApi) {
        Class<?> group = signApi.group();
        // An unknown group yields an empty list and thus null. Otherwise the lowest order wins:
        // with orders 0 and Integer.MAX_VALUE, the handler with 0 is used.
        return handlerMap.getOrDefault(group, new ArrayList<>()).stream().min(Comparator.comparingInt(Ordered::getOrder)).orElse(null);
    }

}
