/*
 * Spring MVC interceptor that guards handler methods marked @InternalApi, on the method or on its
 * declaring class, by requiring the Referer header to belong to the configured domain. Static
 * resource handlers, non-method handlers and unannotated methods pass untouched, and so does
 * everything when the feature is off. A refusal writes a domain-403 JSON body with CORS headers
 * and records it as the request attribute LogResponseBody. It then returns false, so the
 * controller is not invoked.
 */
package cn.melnorio.boot.security.access;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.boot.annotation.InternalApi;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.lang.RegExpUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.lang.NonNull;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

/**
 * 过滤内部接口(@InternalApi)，并校验域名
 */
public class AccessInterceptor implements HandlerInterceptor, Ordered {

    /**
     * 是否启用
     */
    private final boolean enabled;

    /**
     * 允许访问的域名
     */
    private final String allowDomain;

    /**
     * Unlike AccessFilter it keeps no URL list; which endpoints are checked is decided by the
     * annotation alone.
     */
    public AccessInterceptor(WJeeProperties properties) {
        WJeeProperties.SecurityConfig.AccessAllow accessAllow = properties.getSecurity().getAccess();
        this.enabled = accessAllow.isEnabled();
        this.allowDomain = accessAllow.getAllowDomain();
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) {
        boolean isAllow;
        try {
            if (!enabled) {
                return true;
            }

            // Static resource requests are served without any Referer check.
            if (handler instanceof ResourceHttpRequestHandler) {
                return true;
            }

            if (!(handler instanceof HandlerMethod)) {
                return true;
            }

            Method method = ((HandlerMethod) handler).getMethod();
            Class<?> declaringClass = method.getDeclaringClass();
            // The method-level annotation is looked up first; the class-level one applies only
            // when the method has none, so annotating a controller class guards all of its handler
            // methods.
            InternalApi annotation = AnnotationUtils.findAnnotation(method, InternalApi.class);
            if (annotation == null) {
                annotation = AnnotationUtils.findAnnotation(declaringClass, InternalApi.class);
            }

            if (annotation == null) {
                return true;
            }

            String referer = request.getHeader("Referer");
            isAllow = RegExpUtils.isOfDomain(referer, allowDomain);
        } catch (Exception e) {
            // An exception during annotation lookup or the domain check counts as a refusal.
            isAllow = false;
        }

        if (isAllow) {
            return true;
        }

        WebUtils.allowCorsOnce(request, response);

        // The callback stores the written result under LogResponseBody, the same attribute
        // SecurityApiInterceptor sets for its own error bodies.
        WebUtils.writeJson(response, ApiStatusEnum.FAILURE_403_DOMAIN, r -> request.setAttribute("LogResponseBody", r));
        return false;
    }

    @Override
    public int getOrder() {
        // Under Spring's Ordered contract a lower value means higher precedence; +1000 is lower
        // than SecurityApiInterceptor's +2000.
        return Ordered.HIGHEST_PRECEDENCE + 1000;
    }
}
