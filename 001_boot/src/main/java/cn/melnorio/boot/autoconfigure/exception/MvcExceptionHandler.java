/*
 * Maps two Spring MVC request-mapping errors, a wrong HTTP method and an unsupported content type,
 * to failure results built from ApiStatusEnum entries, without logging either.
 */
package cn.melnorio.boot.autoconfigure.exception;

import cn.melnorio.boot.support.R;
import cn.melnorio.commons.constants.enums.ApiStatusEnum;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Ordered ahead of BasicExceptionHandler, so its handlers are consulted before that class's
 * Throwable catch-all.
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 50)
@ControllerAdvice
public class MvcExceptionHandler {

    // 400
    @ResponseBody
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public R<?> handleHttpRequestMethodNotSupportedException() {
        // Keeps the 400 status but overrides its message with a fixed text saying the request
        // method is wrong.
        return R.fail(ApiStatusEnum.FAILURE_400, "请求Method不正确");
    }

    // 415
    @ResponseBody
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public R<?> handleHttpMediaTypeNotSupportedException() {
        // An unsupported request Content-Type maps to the 415 status.
        return R.fail(ApiStatusEnum.FAILURE_415);
    }
}
