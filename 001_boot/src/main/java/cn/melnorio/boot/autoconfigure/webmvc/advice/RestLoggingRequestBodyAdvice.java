/*
 * Logs each deserialized request body with a sequence ID, URL, encoding, HTTP method and masked
 * headers and payload, then returns the body unchanged. The ID is stored in
 * ThreadLocalTemplate.THREAD_LOCAL_LONG. RestLoggingResponseBodyAdvice runs later on the same
 * thread and prints that ID beside the response, so the two log blocks can be paired.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.async.ThreadLocalTemplate;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

/**
 * @ 描述：请求参数打印拦截
 */
@RestControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class RestLoggingRequestBodyAdvice extends AbstractRestLoggingBodyAdvice implements RequestBodyAdvice {

    /**
     * log for RestLoggingRequestBodyAdvice
     */
    private static final Logger log = LoggerFactory.getLogger(RestLoggingRequestBodyAdvice.class);

    /**
     * 客户端请求ID(每次请求+1)
     */
    private AtomicLong atomicMessageId = new AtomicLong(1);

    /**
     * Spring injects a proxy that resolves to the request bound to the current thread, so this
     * single advice instance reads each request's own URL and method.
     */
    @Autowired
    private HttpServletRequest request;

    /**
     * {@inheritDoc}
     *
     * @param methodParameter methodParameter
     * @param targetType      targetType
     * @param converterType   converterType
     * @return 默认支持所有请求
     */
    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Returning true means every @RequestBody argument passes through afterBodyRead; arguments
        // that do not come from a request body never reach this advice.
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @param inputMessage  inputMessage
     * @param parameter     parameter
     * @param targetType    targetType
     * @param converterType converterType
     * @return 无任何处理意义
     * @throws IOException e
     */
    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        // The stream is passed through untouched; logging waits until after conversion, so the
        // payload logged is the converted object, not raw bytes.
        return inputMessage;
    }

    /**
     * 打印请求日志
     *
     * @param body          body
     * @param inputMessage  inputMessage
     * @param parameter     parameter
     * @param targetType    targetType
     * @param converterType converterType
     * @return 原请求体
     */
    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        try {
            // 生成本次请求ID
            Long currentMessageId = atomicMessageId.getAndIncrement();
            // Only requests whose body was read get an ID stored here.
            ThreadLocalTemplate.THREAD_LOCAL_LONG.set(currentMessageId);
            StringBuffer buffer = new StringBuffer();
            HttpHeaders headers = inputMessage.getHeaders();
            buffer.append(WRAP).append("----------------------------").append(WRAP)
                    .append("ID:").append(currentMessageId).append(WRAP)
                    .append("Address:").append(request.getRequestURL()).append(WRAP)
                    .append("Encoding:").append(request.getCharacterEncoding()).append(WRAP)
                    .append("Http-Method:").append(request.getMethod()).append(WRAP)
                    .append("Content-Type:").append(headers.get("Content-Type")).append(WRAP)
                    .append("Headers:").append(safeHeaders(inputMessage.getHeaders())).append(WRAP)
                    .append("Payload:").append(safePayload(body)).append(WRAP)
                    .append("--------------------------------------");
            log.info(buffer.toString());
        } catch (Exception e) {
            // Logging errors are caught so a bad header or unserializable body does not block the
            // request; the body is still returned.
            log.error("RestLoggingRequestBodyAdvice::log::fail", e);
        }
        return body;
    }

    /**
     * 无任何处理意义
     *
     * @param body          body
     * @param inputMessage  inputMessage
     * @param parameter     parameter
     * @param targetType    targetType
     * @param converterType converterType
     * @return 无任何处理意义
     */
    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Spring calls this instead of afterBodyRead for empty bodies, so such requests are
        // neither logged nor given an ID.
        return body;
    }

}
