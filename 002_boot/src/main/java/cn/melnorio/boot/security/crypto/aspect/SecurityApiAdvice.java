/*
 * Request and response body advice for controllers carrying @SecurityApi: it unwraps encrypted or
 * token-bearing JSON bodies before Jackson binds them, and converts JSON responses after the
 * controller returns. At construction, handlers are grouped by the annotation type each reports as
 * its group, keeping one per group. The group named by @SecurityApi then selects the handler for a
 * call. On read, the body is either passed through the handler or taken as-is with the token from
 * a header. The token is then checked according to the annotation's token flag, and the token
 * field is stripped before binding. On write, only JSON responses whose annotation asks for
 * response handling go through the handler.
 */
package cn.melnorio.boot.security.crypto.aspect;

import cn.melnorio.boot.annotation.SecurityApi;
import cn.melnorio.boot.context.RestHttpInputMessage;
import cn.melnorio.boot.security.crypto.handler.SecurityApiHandler;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.collection.Tuple2;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.io.IOUtils;
import cn.melnorio.commons.lang.StringUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotatedElementUtils;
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
 * 接口加解密RequestBody/ResponseBody支持
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE + 500)
public class SecurityApiAdvice implements RequestBodyAdvice, ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(SecurityApiAdvice.class);

    /**
     * 加解密组配置
     */
    private final Map<Class<? extends Annotation>, Optional<SecurityApiHandler>> handlerMap;

    /**
     * groupingBy collects handlers by group() and minBy over getOrder keeps one per group, which
     * is why the values are Optional; two handlers of one group with orders 10 and 0 leave only
     * the order-0 one. A missing handler list becomes an empty list, which then fails the
     * assertion.
     */
    public SecurityApiAdvice(ObjectProvider<List<SecurityApiHandler>> providers) {
        this.handlerMap = Optional.ofNullable(providers.getIfAvailable()).orElse(new ArrayList<>())
                .stream().collect(Collectors.groupingBy(SecurityApiHandler::group, Collectors.minBy(Comparator.comparingInt(SecurityApiHandler::getOrder))));
        Asserts.isTrue(MapUtils.isNotEmpty(handlerMap), "SecurityApiHandler required");
    }

    /**
     * 判断是否需要支持Advice
     *
     * @param methodParameter the method parameter
     * @param targetType      the target type, not necessarily the same as the method
     *                        parameter type, e.g. for {@code HttpEntity<String>}.
     * @param converterType   the selected converter type
     * @return whether this interceptor should be invoked or not.
     */
    @Override
    public boolean supports(MethodParameter methodParameter, @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Request-side advice applies when the method or its controller class carries
        // @SecurityApi; merged lookup means meta-annotated annotations count too.
        Class<?> controllerClz = methodParameter.getDeclaringClass();
        Method executeMethod = methodParameter.getMethod();
        return getAnnotatedSecurityApi(executeMethod, controllerClz) != null;
    }

    /**
     * Invoked first to determine if this interceptor applies.
     *
     * @param returnType    the return type
     * @param converterType the selected converter type
     * @return whether this interceptor should be invoked or not
     */
    @Override
    public boolean supports(MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // isAssignableFrom is true when the declaring class is BasicErrorController or one of its
        // supertypes, so responses from those methods are never converted.
        if (returnType.getDeclaringClass().isAssignableFrom(BasicErrorController.class)) {
            return false;
        }

        Class<?> controllerClz = returnType.getDeclaringClass();
        Method executeMethod = returnType.getMethod();
        return getAnnotatedSecurityApi(executeMethod, controllerClz) != null;
    }

    @NonNull
    @Override
    public HttpInputMessage beforeBodyRead(@NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter, @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        Class<?> clz = parameter.getDeclaringClass();
        Method method = parameter.getMethod();
        SecurityApi securityApi = getAnnotatedSecurityApi(method, clz);

        // supports has already required the annotation; this guards against null and reports a
        // configuration failure.
        if (securityApi == null) {
            throw new BizException("接口加密(@SecurityApi)配置失败");
        }

        SecurityApiHandler securityApiHandler = this.getSecurityApiHandler(securityApi);
        Tuple2<String, String> bodyTokenResp;
        try {
            // With request handling on, the handler receives the raw body and returns the tuple of
            // plain body (f0) and token (f1). Otherwise the raw body is kept and the token is read
            // from the header named by the handler's token field.
            if (securityApi.request()) {
                Asserts.isTrue(securityApiHandler != null, "接口加解密处理器(SecurityApiHandler)缺失");
                String content = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
                bodyTokenResp = securityApiHandler.handleRequest(content);
            } else {
                String bodyContent = IOUtils.toString(inputMessage.getBody(), StandardCharsets.UTF_8);
                String token = WebUtils.getHeader(SpringUtils.getRequest(), securityApiHandler.getTokenField());
                bodyTokenResp = Tuple2.of(bodyContent, token);
            }
        } catch (BusinessException | BizException e) {
            // Business exceptions keep their own codes; any other failure while reading or
            // decrypting becomes FAILURE_SIGN.
            throw e;
        } catch (Exception e) {
            throw new BizException(ApiStatusEnum.FAILURE_SIGN, e);
        }
        try {
            HttpHeaders headers = inputMessage.getHeaders();

            String xAuthToken = bodyTokenResp.f1;
            String bodyContent = bodyTokenResp.f0;
            // The body is parsed into a map here only to look up the token field when neither the
            // handler nor the header supplied a token.
            Map<String, String> allRequestMap = JacksonUtils.convertMap(bodyContent);

            if (StringUtils.isBlank(xAuthToken)) {
                xAuthToken = allRequestMap.getOrDefault(securityApiHandler.getTokenField(), "");
            }

            //不需要认证（显示）
            if (!securityApi.token() && StringUtils.isBlank(xAuthToken)) {
                return new RestHttpInputMessage(headers, IOUtils.toInputStream(bodyContent, StandardCharsets.UTF_8));
            }

            //需要认证（显示）
            if (securityApi.token()) {
                // Token rules: a required token must be present, and any token that is present
                // must verify, even on endpoints that do not require one.
                Asserts.isTrue(StringUtils.isNotBlank(xAuthToken), "认证Token缺失");
            }

            //有token（非需要认证）
            if (StringUtils.isNotBlank(xAuthToken)) {
                Asserts.isTrue(securityApiHandler.handleVerifyToken(xAuthToken), "认证Token验证不通过");
            }

            // Only the token field is taken out; every other field keeps its JSON type.
            JsonNode businessBody = JacksonUtils.fromJson(bodyContent);
            // Only an object body has its token field removed; any other JSON value, such as an
            // array, is forwarded as parsed.
            if (businessBody instanceof ObjectNode) {
                ((ObjectNode) businessBody).remove(securityApiHandler.getTokenField());
            }
            // The rewritten plain JSON is paired with the original headers, so the converter binds
            // the decrypted, token-free body.
            return new RestHttpInputMessage(headers, IOUtils.toInputStream(businessBody.toString(), StandardCharsets.UTF_8));
        } catch (BizException | BusinessException e) {
            throw e;
        } catch (Exception e) {
            // Business exceptions keep their codes; any other failure in parsing or token handling
            // becomes FAILURE_401.
            throw new BizException(ApiStatusEnum.FAILURE_401, e);
        }
    }

    @Override
    public Object beforeBodyWrite(Object body, @NonNull MethodParameter returnType, @NonNull MediaType selectedContentType, @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType, @NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response) {
        try {
            // Responses not compatible with application/json, such as text or byte streams, bypass
            // conversion entirely.
            if (!MediaType.APPLICATION_JSON.isCompatibleWith(selectedContentType)) {
                return body;
            }

            SecurityApi securityApi = getAnnotatedSecurityApi(returnType.getMethod(), returnType.getDeclaringClass());
            log.debug("ResponseBody::beforeBodyWrite::{}", this.getClass().getName());
            if (securityApi == null || !securityApi.response()) {
                return body;
            }

            // The body is serialized to JSON for the handler, and whatever handleResponse returns
            // replaces the controller's body. A blank serialization returns the original body
            // unchanged.
            String respJson = JacksonUtils.toJson(body);
            if (StringUtils.isBlank(respJson)) {
                return body;
            }

            SecurityApiHandler securityApiHandler = this.getSecurityApiHandler(securityApi);
            Asserts.isTrue(securityApiHandler != null, "advice decrypt customizers needed");
            return securityApiHandler.handleResponse(respJson);
        } catch (BizException | BusinessException e) {
            throw e;
        } catch (Exception e) {
            // Non-business failures during serialization or conversion surface as FAILURE_ENCRYPT.
            throw new BizException(ApiStatusEnum.FAILURE_ENCRYPT);
        }
    }

    @NonNull
    @Override
    public Object afterBodyRead(@NonNull Object body, @NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter, @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    @Override
    public Object handleEmptyBody(Object body, @NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter, @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Spring calls this instead of beforeBodyRead when the request has no body, so an empty
        // body is bound as-is, with no decryption or token check.
        return body;
    }

    /**
     * The method annotation wins over the class one. A null method, as for a constructor
     * parameter, yields null and so no advice.
     */
    private SecurityApi getAnnotatedSecurityApi(Method executeMethod, Class<?> controllerClz) {
        if (executeMethod == null || controllerClz == null) {
            return null;
        }
        SecurityApi methodAnnotation = AnnotatedElementUtils.getMergedAnnotation(executeMethod, SecurityApi.class);
        if (methodAnnotation != null) {
            return methodAnnotation;
        }
        return AnnotatedElementUtils.getMergedAnnotation(controllerClz, SecurityApi.class);
    }

    /**
     * Returns null when the group has no entry or the lookup throws; each caller decides whether a
     * null handler is fatal.
     */
    public SecurityApiHandler getSecurityApiHandler(SecurityApi securityApi) {
        try {
            Class<? extends Annotation> group = securityApi.group();
            if (group == null || !handlerMap.containsKey(group)) {
                return null;
            }
            Optional<SecurityApiHandler> securityApiHandler = handlerMap.get(group);
            return securityApiHandler.orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

}
