/*
 * Controller advice that sees every request body Spring MVC reads through a message converter and
 * every response body it writes. It stores each body on the current servlet request as an
 * attribute. The request side reaches the request through SpringUtils.getRequest, and the response
 * side takes it from the ServerHttpRequest it is given. Both methods return the body unchanged, so
 * the advice records but never alters what the controller receives or returns.
 */
package cn.melnorio.boot.logging.aspect;

import cn.melnorio.boot.context.SpringUtils;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 记录请求体与返回体, 供ApiLogFilter写入日志
 * <p>
 * The bound request body goes to the request attribute "LogRequestBody" and the returned body to
 * "LogResponseBody".
 */
@ControllerAdvice
public class ApiLogAdvice extends RequestBodyAdviceAdapter implements ResponseBodyAdvice<Object> {

    /**
     * Returning true applies afterBodyRead to every request body parameter, whatever its type or
     * converter.
     */
    @Override
    public boolean supports(@NonNull MethodParameter methodParameter, @NonNull Type targetType,
                            @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    @NonNull
    public Object afterBodyRead(@NonNull Object body, @NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter,
                                @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Stores the converted object, not the raw bytes. This relies on SpringUtils.getRequest
        // finding the request bound to the current thread.
        SpringUtils.getRequest().setAttribute("LogRequestBody", body);
        return body;
    }

    @Override
    public boolean supports(@NonNull MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, @NonNull MethodParameter returnType, @NonNull MediaType selectedContentType,
                                  @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  @NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response) {
        // Only servlet requests carry attributes here; for other request types nothing is stored,
        // but the body is still written.
        if (request instanceof ServletServerHttpRequest) {
            ((ServletServerHttpRequest) request).getServletRequest().setAttribute("LogResponseBody", body);
        }
        return body;
    }
}
