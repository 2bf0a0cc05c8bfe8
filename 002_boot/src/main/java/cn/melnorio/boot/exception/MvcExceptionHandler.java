/*
 * Handles servlet MVC errors raised before a handler method runs: a request whose HTTP method the
 * mapping does not accept, and a body whose Content-Type no converter supports. Both are answered
 * with R failure bodies written with @ResponseBody instead of Spring's default error response.
 */
package cn.melnorio.boot.exception;

import cn.melnorio.boot.web.R;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

import static cn.melnorio.commons.enums.ApiStatusEnum.FAILURE_400;
import static cn.melnorio.commons.enums.ApiStatusEnum.FAILURE_415;

/**
 * Its order value (+400) is lower than CommExceptionHandler's, so this advice is consulted before
 * that one's catch-all.
 */
@SuppressWarnings({"rawtypes", "ResultOfMethodCallIgnored"})
@Order(Ordered.HIGHEST_PRECEDENCE + 400)
@ControllerAdvice
public class MvcExceptionHandler {

    /**
     * HttpRequestMethodNotSupportedException不支持的请求类型
     *
     * @return R
     */
    @ResponseBody
    @ExceptionHandler({HttpRequestMethodNotSupportedException.class})
    public R<?> handleHttpRequestMethodNotSupportedException() {
        // Reuses FAILURE_400's code with a fixed message; the exception is not read, so details
        // such as the supported methods are not returned.
        return R.fail(FAILURE_400.getCode(), "请求Method不正确");
    }

    /**
     * 请求类型错误
     *
     * @return R
     */
    @ResponseBody
    @ExceptionHandler({HttpMediaTypeNotSupportedException.class})
    public R<?> handleHttpMediaTypeNotSupportedException() {
        // Unsupported media types get the dedicated FAILURE_415 entry rather than a 400 code.
        return R.fail(FAILURE_415);
    }
}
