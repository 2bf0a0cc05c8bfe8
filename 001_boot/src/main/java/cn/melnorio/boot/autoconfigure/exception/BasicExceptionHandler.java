/*
 * Turns exceptions thrown from Spring MVC handlers into failure results, passing ApiStatusEnum
 * entries or codes and messages to R.fail. Within this one advice Spring picks the handler whose
 * declared exception type is nearest the thrown one, so the Throwable handler only takes what no
 * narrower handler here matches. Only the business and catch-all handlers log the exception.
 */
package cn.melnorio.boot.autoconfigure.exception;

import cn.melnorio.boot.exception.BootRuntimeException;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.DocAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;
import cn.melnorio.boot.support.R;
import cn.melnorio.commons.constants.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.BusinessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/**
 * Ordered ahead of advices that use the default order, and after MvcExceptionHandler, whose
 * handlers this class's Throwable catch-all would otherwise shadow.
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
@ControllerAdvice
public class BasicExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(BasicExceptionHandler.class);

    @ResponseBody
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public R<?> handleMethodArgumentNotValidException(MethodArgumentNotValidException ex) {
        // Only the first binding error is reported, so a body that breaks two constraints returns
        // just the first violation's default message; with no errors the exception's own message
        // is used instead.
        ObjectError objectError = ex.getBindingResult().
                getAllErrors().stream().
                findFirst().
                orElse(null);
        if (null != objectError) {
            String defaultMessage = objectError.getDefaultMessage();
            return R.fail(ApiStatusEnum.FAILURE_400.getCode(), defaultMessage);
        }
        return R.fail(ApiStatusEnum.FAILURE_400.getCode(), ex.getMessage());
    }

    // 400
    @ResponseBody
    @ExceptionHandler({IllegalArgumentException.class, MethodArgumentTypeMismatchException.class})
    public R<?> handleIllegalArgumentException() {
        // Neither exception is read, so the response carries only the fixed 400 status, with no
        // detail about which argument failed.
        return R.fail(ApiStatusEnum.FAILURE_400);
    }

    @ResponseBody
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public R<?> handleHttpMessageNotReadableException() {
        return R.fail(ApiStatusEnum.FAILURE_400);
    }

    @ResponseBody
    @ExceptionHandler({CipherAdviceRuntimeException.class})
    public R<?> handleCipherAdviceRuntimeException() {
        return R.fail(ApiStatusEnum.FAILURE_DECRYPT);
    }

    @ResponseBody
    @ExceptionHandler(TokenAdviceRuntimeException.class)
    public R<?> handleTokenAdviceRuntimeException() {
        return R.fail(ApiStatusEnum.FAILURE_401);
    }

    // 业务异常
    @ResponseBody
    @ExceptionHandler(BusinessException.class)
    public R<?> handleBusinessException(BusinessException ex) {
        // Logged in full before the check, so business errors hidden from the client still leave
        // their cause and stack trace in the log.
        log.error("handleBusinessException", ex);
        // isShow decides what the client sees: true passes the exception's own code and message
        // through, false replaces them with the generic FAILURE status.
        if (ex.isShow()) {
            return R.fail(ex.getErrorCode(), ex.getMessage());
        }
        return R.fail(ApiStatusEnum.FAILURE);
    }

    @ResponseBody
    @ExceptionHandler(Throwable.class)
    public R<?> handleException(Throwable ex) {
        // Fallback for anything without a nearer handler in this advice; the detail stays in the
        // log and the client gets only the generic FAILURE status.
        log.error("handleException", ex);
        return R.fail(ApiStatusEnum.FAILURE);
    }

    // 500
    @ResponseBody
    @ExceptionHandler(BootRuntimeException.class)
    public R<?> handleException(Exception e) {
        // Stays null unless the exception is one of the three subtypes checked below; a
        // DocAdviceRuntimeException, for example, yields the code and warning message of
        // FAILURE_DOC_DUMMY_CIPHER, while any other BootRuntimeException falls through to
        // FAILURE_500.
        ApiStatusEnum statusEnum = null;
        if (e instanceof CipherAdviceRuntimeException) {
            statusEnum = ApiStatusEnum.FAILURE_DECRYPT;
        } else if (e instanceof TokenAdviceRuntimeException) {
            statusEnum = ApiStatusEnum.FAILURE_401;
        } else if (e instanceof DocAdviceRuntimeException) {
            statusEnum = ApiStatusEnum.FAILURE_DOC_DUMMY_CIPHER;
        }
        if (statusEnum != null) {
            return R.fail(statusEnum.getCode(), statusEnum.getWarnMsg());
        }

        return R.fail(ApiStatusEnum.FAILURE_500.getCode(), ApiStatusEnum.FAILURE_500.getWarnMsg());
    }
}
