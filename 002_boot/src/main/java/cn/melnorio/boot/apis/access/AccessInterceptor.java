/*
 * Spring MVC interceptor that runs the same Referer-against-allowDomain check as AccessFilter. It
 * picks protected endpoints by the @InternalApi annotation on the handler method or its controller
 * class, not by URL patterns. Only the enabled flag and the domain are read from the access
 * settings. A rejected call gets the CORS handling and a JSON FAILURE_403_DOMAIN body. The
 * callback also records that body under the "LogResponseBody" request attribute. preHandle then
 * returns false, so the controller is not invoked.
 */
package cn.melnorio.boot.apis.access;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.boot.annotation.InternalApi;
import cn.melnorio.boot.apis.WJeeApiProperties;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.lang.RegExpUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.lang.NonNull;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

public class AccessInterceptor implements HandlerInterceptor, Ordered {

    private final boolean enabled;
    private final String allowDomain;

    public AccessInterceptor(WJeeProperties properties) {
        WJeeApiProperties.AccessAllow accessAllow = properties.getApis().getAccess();
        this.enabled = accessAllow.isEnabled();
        this.allowDomain = accessAllow.getAllowDomain();
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) throws Exception {
        try {
            // Only HandlerMethod handlers go on to the annotation check, and this guard is what
            // makes the cast below valid.
            if (!enabled || handler instanceof ResourceHttpRequestHandler || !(handler instanceof HandlerMethod)) {
                return true;
            }
            Method method = ((HandlerMethod) handler).getMethod();
            Class<?> declaringClass = method.getDeclaringClass();
            // An annotation on the class covers every handler method in that controller.
            boolean checkInternalApi = method.isAnnotationPresent(InternalApi.class) || declaringClass.isAnnotationPresent(InternalApi.class);
            if (checkInternalApi) {
                boolean isAllow = isOfAllowDomain(request);
                if (isAllow) {
                    return true;
                }

                WebUtils.allowCorsOnce(request, response);
                // The callback stores whatever WebUtils.writeJson hands it in the
                // "LogResponseBody" request attribute.
                WebUtils.writeJson(response, ApiStatusEnum.FAILURE_403_DOMAIN, r -> request.setAttribute("LogResponseBody", r));

                // Returning false tells Spring to stop processing, so the controller method never
                // runs.
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean isOfAllowDomain(HttpServletRequest request) {
        try {
            String referer = request.getHeader("Referer");
            return RegExpUtils.isOfDomain(referer, this.allowDomain);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int getOrder() {
        // Ordered.HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so this is MIN_VALUE + 1100.
        // Interceptors with lower order values run earlier.
        return Ordered.HIGHEST_PRECEDENCE + 1100;
    }
}
