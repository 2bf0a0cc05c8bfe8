/*
 * Logs each response body just before it is written and pairs it with the request ID that
 * RestLoggingRequestBodyAdvice left on the same thread in ThreadLocalTemplate.THREAD_LOCAL_LONG.
 * The body itself is returned unchanged.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.async.ThreadLocalTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * @ 描述：返回参数打印拦截
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class RestLoggingResponseBodyAdvice extends AbstractRestLoggingBodyAdvice implements ResponseBodyAdvice<Object> {

    /**
     * log for RestLoggingResponseBodyAdvice
     */
    private static final Logger log = LoggerFactory.getLogger(RestLoggingResponseBodyAdvice.class);

    /**
     * {@inheritDoc}
     *
     * @param body                  body
     * @param returnType            returnType
     * @param selectedContentType   selectedContentType
     * @param selectedConverterType selectedConverterType
     * @param request               request
     * @param response              response
     * @return 返回体
     */
    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        try {
            // Holds whatever ID the request advice last stored on this thread; with none stored it
            // is null and prints as null.
            Long msgId = ThreadLocalTemplate.THREAD_LOCAL_LONG.get();
            // The cast assumes a servlet environment; any other response type throws
            // ClassCastException, which the catch turns into an error log.
            ServletServerHttpResponse servletResp = (ServletServerHttpResponse) response;
            // The status is read before the body is written, so it is whatever the controller or
            // exception handler has set by this point.
            int statusCode = servletResp.getServletResponse().getStatus();
            StringBuffer buffer = new StringBuffer();
            buffer.append(WRAP).append("----------------------------").append(WRAP)
                    .append("ID:").append(msgId).append(WRAP)
                    .append("Response-Code:").append(statusCode).append(WRAP)
                    .append("Content-Type:").append(selectedContentType + ";charset=UTF-8").append(WRAP)
                    .append("Headers:").append(safeHeaders(servletResp.getHeaders())).append(WRAP)
                    .append("Payload:").append(safePayload(body)).append(WRAP)
                    .append("--------------------------------------");
            log.info(buffer.toString());
        } catch (Exception e) {
            // Logging failures are swallowed, so the response is still written with the original
            // body.
            log.error("RestLoggingResponseBodyAdvice::log::fail", e);
        }
        return body;
    }

    /**
     * {@inheritDoc}
     *
     * @param returnType    returnType
     * @param converterType converterType
     * @return 默认支持所有响应
     */
    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // True for every return type, so every body written through a message converter is logged,
        // including bodies from @ResponseBody exception handlers.
        return true;
    }
}
