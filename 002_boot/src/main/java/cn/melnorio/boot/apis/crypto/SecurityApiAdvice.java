/*
 * Request and response body advice for endpoints marked with @SecurityApi. When the request flag
 * is set, beforeBodyRead reads the body as UTF-8 and passes it through the chosen handler's
 * handleRequest. When the token flag is set, it finds an Authorization value, verifies it, removes
 * it from the body and hands the controller a rebuilt stream. For JSON responses with the response
 * flag, beforeBodyWrite replaces the body with the handler's handleResponse output. The handler is
 * chosen per annotation group from the injected map.
 */
package cn.melnorio.boot.apis.crypto;

import cn.melnorio.boot.annotation.SecurityApi;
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
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * <p>
 * 接口加解密切面，作用于 {@code @RequestBody} 和 {@code @ResponseBody}
 * </p>
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE + 500)
public class SecurityApiAdvice implements RequestBodyAdvice, ResponseBodyAdvice<Object> {
    private final static Logger log = LoggerFactory.getLogger(SecurityApiAdvice.class);
    /**
     * Maps each group class to its candidate handlers. The constructor keeps the map reference it
     * receives.
     */
    private final Map<Class<?>, List<SecurityApiHandler>> handlerMap;

    public SecurityApiAdvice(Map<Class<?>, List<SecurityApiHandler>> handlerMap) {
        this.handlerMap = handlerMap;
    }

    /**
     * Picks the candidate with the lowest getOrder. Example: two Void.class handlers with orders 0
     * and Integer.MAX_VALUE give the order-0 one. A group with no entry yields null.
     */
    public SecurityApiHandler getSecurityApiHandler(SecurityApi securityApi) {
        Class<?> group = securityApi.group();
        return handlerMap.getOrDefault(group, new ArrayList<>()).stream().min(Comparator.comparingInt(Ordered::getOrder)).orElse(null);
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

        // supports() also accepts a class-level annotation when the parameter has no method, but
        // getAnnotatedSecurityApi returns null in that case, so the call ends here.
        SecurityApi annotatedSecurityApi = getAnnotatedSecurityApi(parameter);
        if (annotatedSecurityApi == null) {
            throw new BizException("接口加密(@SecurityApi)配置失败");
        }
        SecurityApiHandler securityApiHandler = getSecurityApiHandler(annotatedSecurityApi);

        //解密
        String bodyContent;
        try {
            //是否需要解密
            if (annotatedSecurityApi.request()) {
                Asserts.isTrue(securityApiHandler != null, "接口加解密处理器(SecurityApiHandler)缺失");
                String content = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);

                bodyContent = securityApiHandler.handleRequest(content);
            } else {
                bodyContent = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure while reading or decrypting is reported as FAILURE_SIGN. This includes
            // the missing-handler assertion.
            throw new BizException(ApiStatusEnum.FAILURE_SIGN, e);
        }

        // 校验令牌
        try {
            if (!annotatedSecurityApi.token()) {
                // The original body stream has already been read, so the text is wrapped in a new
                // stream for the message converter.
                return new RestHttpInputMessage(inputMessage.getHeaders(), IOUtils.toInputStream(bodyContent, StandardCharsets.UTF_8));
            }

            Asserts.isTrue(securityApiHandler != null, "adviceCustomizer缺失");
            HttpServletRequest request = SpringUtils.getRequest();
            // The body text is parsed into a map here. An exception from this parsing lands in the
            // final catch and becomes FAILURE_401.
            Map<String, String> allRequestMap = JacksonUtils.convertMap(bodyContent);
            //校验token
            String tokenKey = HttpHeaders.AUTHORIZATION;
            // Header names are compared ignoring case. Several values are joined with no
            // separator, so ["Bearer x"] gives "Bearer x".
            Optional<Map.Entry<String, List<String>>> entryOptional = inputMessage.getHeaders().entrySet().stream().filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), tokenKey)).findFirst();
            String xAuthToken = entryOptional.map(entry -> StringUtils.join(entry.getValue(), "")).orElse("");
            // Lookup order is the header first, then a body field named Authorization, then a
            // URL-decoded cookie of the same name.
            if (StringUtils.isBlank(xAuthToken) && MapUtils.isNotEmpty(allRequestMap) && allRequestMap.containsKey(tokenKey)) {
                xAuthToken = MapUtils.getValue(allRequestMap, tokenKey);
            }
            if (StringUtils.isBlank(xAuthToken)) {
                xAuthToken = EncodeUtils.urlDecode(WebUtils.getCookieValue(request, tokenKey));
            }

            Asserts.isTrue(StringUtils.isNotBlank(xAuthToken), "认证Token缺失");
            Asserts.isTrue(securityApiHandler.handleVerifyToken(xAuthToken), "认证Token验证不通过");
            // The token field is removed and the map is serialized again. The controller therefore
            // receives JSON rebuilt from the map, not the original text.
            allRequestMap.remove(tokenKey);
            return new RestHttpInputMessage(inputMessage.getHeaders(), IOUtils.toInputStream(JacksonUtils.toJson(allRequestMap), StandardCharsets.UTF_8));
        } catch (BizException | BusinessException be) {
            throw be;
        } catch (Exception e) {
            throw new BizException(ApiStatusEnum.FAILURE_401, e);
        }
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  @NonNull MethodParameter returnType,
                                  @NonNull MediaType selectedContentType,
                                  @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  @NonNull ServerHttpRequest request,
                                  @NonNull ServerHttpResponse response) {
        try {
            //仅限 application/json 才加密
            if (!MediaType.APPLICATION_JSON.isCompatibleWith(selectedContentType)) {
                return body;
            }

            SecurityApi annotatedSecurityApi = getAnnotatedSecurityApi(returnType);
            log.debug("ResponseBody::beforeBodyWrite::{}", this.getClass().getName());
            if (annotatedSecurityApi == null || !annotatedSecurityApi.response()) {
                return body;
            }

            // The body is serialized before any handler lookup. A blank result skips encryption
            // and returns the original object.
            String respJson = JacksonUtils.toJson(body);
            if (StringUtils.isBlank(respJson)) {
                return body;
            }

            SecurityApiHandler securityApiHandler = getSecurityApiHandler(annotatedSecurityApi);
            Asserts.isTrue(securityApiHandler != null, "advice decrypt customizers needed");
            // The handler's string replaces the original object, so the converter writes the
            // encrypted envelope instead.
            return securityApiHandler.handleResponse(respJson);
        } catch (BizException | BusinessException be) {
            throw be;
        } catch (Exception e) {
            // Other failures during encryption are reported as FAILURE_ENCRYPT.
            throw new BizException(ApiStatusEnum.FAILURE_ENCRYPT);
        }
    }

    @NonNull
    @Override
    public Object afterBodyRead(@NonNull Object body,
                                @NonNull HttpInputMessage inputMessage,
                                @NonNull MethodParameter parameter,
                                @NonNull Type targetType,
                                @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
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

    @Override
    public boolean supports(MethodParameter methodParameter,
                            @NonNull Type targetType,
                            @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Only the presence of the annotation is checked here. The request, token and response
        // flags are read later in the read and write callbacks.
        Class<?> controllerClz = methodParameter.getDeclaringClass();
        Method executeMethod = methodParameter.getMethod();
        return (controllerClz.isAnnotationPresent(SecurityApi.class)
                || (executeMethod != null && executeMethod.isAnnotationPresent(SecurityApi.class)));
    }

    @Override
    public boolean supports(MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        //BasicErrorController 不支持
        if (returnType.getDeclaringClass().isAssignableFrom(BasicErrorController.class)) {
            return false;
        }

        Class<?> controllerClz = returnType.getDeclaringClass();
        Method executeMethod = returnType.getMethod();

        return (controllerClz.isAnnotationPresent(SecurityApi.class)
                || (executeMethod != null && executeMethod.isAnnotationPresent(SecurityApi.class)));
    }

    /**
     * 获得注解
     *
     * @param returnType returnType
     * @return SecurityApi
     */
    private SecurityApi getAnnotatedSecurityApi(MethodParameter returnType) {
        // A method annotation takes precedence over the class one. Example: class
        // @SecurityApi(response=true) with method @SecurityApi(response=false) uses the method's,
        // so nothing is encrypted. getDeclaredAnnotation ignores inherited annotations.
        Class<?> controllerClz = returnType.getDeclaringClass();
        Method executeMethod = returnType.getMethod();
        if (executeMethod == null) {
            return null;
        }
        SecurityApi methodAnnotation = null;
        if (executeMethod.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = executeMethod.getDeclaredAnnotation(SecurityApi.class);
        }

        if (methodAnnotation == null && controllerClz.isAnnotationPresent(SecurityApi.class)) {
            methodAnnotation = controllerClz.getDeclaredAnnotation(SecurityApi.class);
        }
        return methodAnnotation;
    }
}
