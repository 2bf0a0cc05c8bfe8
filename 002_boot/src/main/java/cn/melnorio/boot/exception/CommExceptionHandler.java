/*
 * Turns exceptions thrown from controllers into R failure bodies written with @ResponseBody.
 * Binding and parsing errors map to FAILURE_400, with a field-specific message where the field is
 * known. Business exceptions carry their own code and message. Anything else reaches the Throwable
 * handler, which logs it and returns the generic FAILURE. Within this class Spring picks the
 * handler whose exception type is nearest in the hierarchy, so the Throwable handler runs only
 * when none of the others match.
 */
package cn.melnorio.boot.exception;

import cn.melnorio.boot.web.R;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.BusinessException;
import cn.melnorio.commons.lang.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

import static cn.melnorio.commons.enums.ApiStatusEnum.FAILURE;
import static cn.melnorio.commons.enums.ApiStatusEnum.FAILURE_400;

/**
 * Its order value is higher than MvcExceptionHandler's (+500 vs +400), so Spring consults that
 * advice first.
 */
@SuppressWarnings({"rawtypes", "ResultOfMethodCallIgnored"})
@Order(Ordered.HIGHEST_PRECEDENCE + 500)
@ControllerAdvice
public class CommExceptionHandler {
    // Used only by the catch-all handler; the other handlers return without logging.
    private static final Logger log = LoggerFactory.getLogger(CommExceptionHandler.class);

    /**
     * IllegalArgumentException
     *
     * @return R<?>
     */
    @ResponseBody
    @ExceptionHandler({IllegalArgumentException.class})
    public R<?> handleIllegalArgumentException() {
        return R.fail(FAILURE_400);
    }

    /**
     * MethodArgumentTypeMismatchException
     *
     * @param ex MethodArgumentTypeMismatchException
     * @return R<?>
     */
    @ResponseBody
    @ExceptionHandler({MethodArgumentTypeMismatchException.class})
    public R<?> handleMethodArgumentTypeMismatchException(MethodArgumentTypeMismatchException ex) {
        // If building the field message fails, the catch falls back to the plain FAILURE_400 body.
        try {
            String fieldName = ex.getName();
            // Example: a query parameter id=abc bound to a Long parameter named id produces the
            // type message naming id.
            return R.fail(FAILURE_400.getCode(), "请求参数(" + fieldName + ")类型不正确!");
        } catch (Exception e) {
            return R.fail(FAILURE_400);
        }
    }

    /**
     * BindException
     *
     * @param ex BindException
     * @return R<?>
     */
    @ResponseBody
    @ExceptionHandler(BindException.class)
    public R<?> handleBindException(BindException ex) {
        try {
            FieldError fieldError = ex.getFieldError();
            // getFieldError is null when only object-level errors exist, leaving no field to name.
            if (fieldError == null) {
                return R.fail(FAILURE_400);
            }
            String code = fieldError.getCode();
            // Binding conversion failures carry a typeMismatch code and get the same field message
            // as MethodArgumentTypeMismatchException. Validation failures instead return their
            // constraint's default message.
            if (StringUtils.contains(code, "typeMismatch")) {
                String fieldName = fieldError.getField();
                return R.fail(FAILURE_400.getCode(), "请求参数(" + fieldName + ")类型不正确!");
            }
            return R.fail(FAILURE_400.getCode(), fieldError.getDefaultMessage());
        } catch (Exception e) {
            return R.fail(FAILURE_400);
        }
    }

    /**
     * HttpMessageNotReadableException
     *
     * @return R<?>
     */
    @ResponseBody
    @ExceptionHandler({HttpMessageNotReadableException.class})
    public R<?> handleHttpMessageNotReadableException() {
        return R.fail(FAILURE_400);
    }

    /**
     * BusinessException
     *
     * @param ex BusinessException
     * @return R<?>
     */
    @ResponseBody
    @ExceptionHandler({BusinessException.class})
    public R<?> handleBusinessException(BusinessException ex) {
        // isShow decides whether the exception's own code and message may reach the client;
        // otherwise the response is the generic FAILURE.
        if (ex.isShow()) {
            return R.fail(ex.getErrorCode(), ex.getMessage());
        }
        return R.fail(FAILURE);
    }

    /**
     * BizException
     *
     * @param ex BizException
     * @return R<?>
     */
    @ResponseBody
    @ExceptionHandler({BizException.class})
    public R<?> handleBizException(BizException ex) {
        // Unlike BusinessException, BizException always exposes its own code and message.
        return R.fail(ex.getErrorCode(), ex.getMessage());
    }

    /**
     * 所有异常
     *
     * @param ex Throwable
     * @return R<?>
     */
    @ResponseBody
    @ExceptionHandler({Throwable.class})
    public R<?> handleException(Throwable ex) {
        // The only logging in this class, with the stack trace; the client sees just FAILURE, with
        // no detail of the exception.
        log.error("handleException", ex);

        return R.fail(FAILURE);
    }
}
