/*
 * Both supports methods return true, so every request body read into a controller parameter and
 * every response body written by a message converter passes through here. Each hook stores the
 * object as an attribute of the current request and returns it unchanged, so request handling is
 * not altered. The two hooks reach the request by different routes: the thread-bound
 * RequestContextHolder on read, and the passed ServerHttpRequest on write.
 */
package cn.melnorio.boot.autoconfigure.logging.api;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 请求响应参数日志：把读取后的请求体和写出前的响应体放入请求属性 LogRequestBody / LogResponseBody，
 * 由 ApiLoggingFilter 输出
 */
@ControllerAdvice
public class LoggingBodyAdvice extends RequestBodyAdviceAdapter implements ResponseBodyAdvice<Object> {

    public static final String LOG_REQUEST_BODY = "LogRequestBody";
    public static final String LOG_RESPONSE_BODY = "LogResponseBody";

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
                                Class<? extends HttpMessageConverter<?>> converterType) {
        // RequestContextHolder is bound to the current thread and returns null off a request
        // thread; then nothing is stored and the body still passes through.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            // Stores the converted object, not the raw bytes, and the same reference the
            // controller receives, so changes the controller makes to it show in the logged value.
            attributes.setAttribute(LOG_REQUEST_BODY, body, RequestAttributes.SCOPE_REQUEST);
        }
        return body;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        // Only servlet requests carry the attribute; for any other ServerHttpRequest type the
        // response body is not recorded.
        if (request instanceof ServletServerHttpRequest) {
            ((ServletServerHttpRequest) request).getServletRequest().setAttribute(LOG_RESPONSE_BODY, body);
        }
        // The attribute holds the object before the converter serializes it, not the bytes sent to
        // the client.
        return body;
    }
}
