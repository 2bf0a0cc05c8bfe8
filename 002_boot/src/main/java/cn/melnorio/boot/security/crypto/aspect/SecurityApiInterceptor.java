/*
 * GET counterpart of SecurityApiAdvice: for GET requests to @SecurityApi handlers, the data
 * travels in query parameters, which body advice never sees, so this interceptor rewrites those
 * parameters instead. It finds a GetRequestWrapper among the request's wrappers and turns every
 * parameter into a JSON object. When request decryption is on, it passes that object through the
 * group's handler. It replaces the wrapper's parameters with the result minus the token field,
 * then applies the same token rules as the advice. Any failure is written straight to the response
 * as an R failure body, and the handler is not called.
 */
package cn.melnorio.boot.security.crypto.aspect;

import cn.melnorio.boot.annotation.SecurityApi;
import cn.melnorio.boot.context.GetRequestWrapper;
import cn.melnorio.boot.security.crypto.handler.SecurityApiHandler;
import cn.melnorio.boot.web.R;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.collection.StringMap;
import cn.melnorio.commons.collection.Tuple2;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.enums.HttpMethodEnum;
import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.boot.context.SpringUtils;
import cn.melnorio.commons.lang.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.lang.NonNull;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class SecurityApiInterceptor implements HandlerInterceptor, Ordered {

    private static final Logger log = LoggerFactory.getLogger(SecurityApiInterceptor.class);

    private final Map<Class<? extends Annotation>, Optional<SecurityApiHandler>> handlerMap;

    /**
     * Same grouping as SecurityApiAdvice: handlers keyed by group(), keeping the lowest getOrder
     * per group; an empty result fails the assertion.
     */
    public SecurityApiInterceptor(ObjectProvider<List<SecurityApiHandler>> providers) {
        this.handlerMap = Optional.ofNullable(providers.getIfAvailable()).orElse(new ArrayList<>())
                .stream().collect(Collectors.groupingBy(SecurityApiHandler::group, Collectors.minBy(Comparator.comparingInt(SecurityApiHandler::getOrder))));
        Asserts.isTrue(MapUtils.isNotEmpty(handlerMap), "SecurityApiHandler required");
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest httpServletRequest, @NonNull HttpServletResponse response, @NonNull Object handler) throws Exception {
        try {
            // Requests that are not wrapped, or handlers that are not methods, pass through here
            // unchanged.
            if (!(handler instanceof HandlerMethod) || !(httpServletRequest instanceof HttpServletRequestWrapper)) {
                return true;
            }

            String requestMethod = httpServletRequest.getMethod();
            // Non-GET requests are left to SecurityApiAdvice, which works on the body.
            if (!HttpMethodEnum.GET.isMatch(requestMethod)) {
                return true;
            }

            Method method = ((HandlerMethod) handler).getMethod();
            Class<?> declaringClass = method.getDeclaringClass();
            SecurityApi securityApi = AnnotatedElementUtils.getMergedAnnotation(method, SecurityApi.class);
            if (securityApi == null) {
                securityApi = AnnotatedElementUtils.getMergedAnnotation(declaringClass, SecurityApi.class);
            }

            if (securityApi == null) {
                return true;
            }

            // Depth starts at 1 and getRequestWrapper gives up at 5, bounding how far down the
            // wrapper chain it searches.
            AtomicInteger depth = new AtomicInteger(1);
            GetRequestWrapper requestWrapper = getRequestWrapper((HttpServletRequestWrapper) httpServletRequest, depth);
            // With no GetRequestWrapper in the chain, the parameters cannot be replaced, so the
            // request passes unchanged.
            if (requestWrapper == null) {
                return true;
            }

            SecurityApiHandler securityApiHandler = this.getSecurityApiHandler(securityApi);
            if (securityApiHandler == null) {
                throw new BizException(ApiStatusEnum.FAILURE_400.getCode(), "接口加解密处理器(SecurityApiHandler)缺失");
            }

            // Parameters are rewritten and the token extracted before the token is verified, so a
            // decrypted token can be checked.
            String xAuthToken = handleRequest(requestWrapper, securityApi, securityApiHandler);
            handleToken(xAuthToken, securityApi, securityApiHandler);
            return true;
        } catch (Exception e) {
            handleException(httpServletRequest, response, e);
            return false;
        }
    }

    /**
     * Walks down through getRequest(); for the chain A → B → GetRequestWrapper it returns at depth
     * 3. At depth 5 only the instanceof test still runs, so at most five wrappers are inspected.
     */
    private GetRequestWrapper getRequestWrapper(HttpServletRequestWrapper wrapper, AtomicInteger depth) {
        try {
            if (wrapper instanceof GetRequestWrapper) {
                return (GetRequestWrapper) wrapper;
            }

            if (depth.get() >= 5) {
                return null;
            }

            ServletRequest request = wrapper.getRequest();
            if (!(request instanceof HttpServletRequestWrapper)) {
                return null;
            }

            depth.getAndAdd(1);
            return getRequestWrapper((HttpServletRequestWrapper) request, depth);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same rules as the advice: a blank token passes when not required, a required token must be
     * non-blank, and any non-blank token must verify. Other failures become FAILURE_401.
     */
    private static void handleToken(String xAuthToken, SecurityApi securityApi, SecurityApiHandler securityApiHandler) {
        try {
            //不需要认证
            if (StringUtils.isBlank(xAuthToken) && !securityApi.token()) {
                return;
            }

            //需要认证
            if (securityApi.token()) {
                Asserts.isTrue(StringUtils.isNotBlank(xAuthToken), "认证Token缺失");
            }

            //有token
            if (StringUtils.isNotBlank(xAuthToken)) {
                Asserts.isTrue(securityApiHandler.handleVerifyToken(xAuthToken), "认证Token验证不通过");
            }
        } catch (BizException | BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ApiStatusEnum.FAILURE_401, e);
        }
    }

    private static String handleRequest(GetRequestWrapper requestWrapper, SecurityApi securityApi, SecurityApiHandler securityApiHandler) {
        try {
            // getParameter returns only the first value of each name, so ?id=1&id=2 contributes id
            // "1" and the second value is dropped.
            StringMap params = new StringMap();
            Enumeration<String> parameterNames = requestWrapper.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String name = parameterNames.nextElement();
                params.put(name, requestWrapper.getParameter(name));
            }

            String bodyJson = JacksonUtils.toJson(params);
            Tuple2<String, String> bodyTokenResp;
            if (securityApi.request()) {
                bodyTokenResp = securityApiHandler.handleRequest(bodyJson);
            } else {
                String token = WebUtils.getHeader(SpringUtils.getRequest(), securityApiHandler.getTokenField());
                bodyTokenResp = Tuple2.of(bodyJson, token);
            }

            String xAuthToken = bodyTokenResp.f1;

            if (StringUtils.isBlank(xAuthToken)) {
                // The fallback reads the token from the original parameters, before
                // clearParameters below removes them.
                xAuthToken = requestWrapper.getParameter(securityApiHandler.getTokenField());
            }

            Map<String, String> allRequestMap = JacksonUtils.convertMap(bodyTokenResp.f0);
            // The handler's output replaces all parameters, and the token field is removed so the
            // controller does not receive it as a parameter.
            allRequestMap.remove(securityApiHandler.getTokenField());
            requestWrapper.clearParameters();
            allRequestMap.forEach(requestWrapper::addParameter);
            return xAuthToken;
        } catch (BusinessException | BizException e) {
            throw e;
        } catch (Exception e) {
            // Business exceptions keep their codes; any other failure while collecting or
            // decrypting parameters becomes FAILURE_SIGN.
            throw new BizException(ApiStatusEnum.FAILURE_SIGN, e);
        }
    }

    /**
     * Adds CORS headers, maps BusinessException and BizException to their own code and description
     * and anything else to FAILURE_403, then stores the result under LogResponseBody before
     * writing it.
     */
    private void handleException(HttpServletRequest request, HttpServletResponse response, Throwable t) {
        WebUtils.allowCorsOnce(request, response);
        R<Void> res;
        if (t instanceof BusinessException) {
            BusinessException be = (BusinessException) t;
            res = R.fail(be.getErrorCode(), be.getErrorDesc());
        } else if (t instanceof BizException) {
            BizException bz = (BizException) t;
            res = R.fail(bz.getErrorCode(), bz.getErrorDesc());
        } else {
            res = R.fail(ApiStatusEnum.FAILURE_403.getCode(), ApiStatusEnum.FAILURE_403.getMessage());
        }
        request.setAttribute("LogResponseBody", res);
        WebUtils.writeJson(response, res);
    }

    /**
     * Returns null for an unmapped group or a failed lookup; preHandle turns that null into a
     * FAILURE_400 BizException.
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

    @Override
    public int getOrder() {
        // +2000 is higher than AccessInterceptor's +1000, so this interceptor has lower precedence
        // under the Ordered contract.
        return Ordered.HIGHEST_PRECEDENCE + 2000;
    }
}
