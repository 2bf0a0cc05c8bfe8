/*
 * Turns BootRuntimeException raised during handling, including exceptions from the body advices,
 * into failure responses built with BaseController helpers.
 */
package cn.melnorio.boot.autoconfigure.webmvc.advice;

import cn.melnorio.boot.autoconfigure.support.BaseController;
import cn.melnorio.boot.exception.BootRuntimeException;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @description 异常处理
 */
@ControllerAdvice
public class RequestResponseExceptionAdvice extends BaseController {

    @ResponseBody
    @ExceptionHandler(BootRuntimeException.class)
    public ResponseEntity<?> handleException(final Exception e) {
        // Subclasses are tested in order. Cipher failures get the encryption/decryption failure
        // message, token failures get an explicit "-1" code with the token message, and anything
        // else gets a generic system-error message.
        if (e instanceof CipherAdviceRuntimeException) {
            return renderFail("参数加/解密失败");
        } else if (e instanceof TokenAdviceRuntimeException) {
            return render("-1", "会话令牌验证失败", null);
        } else {
            return renderFail("系统异常，请稍后再试！");
        }
    }

}
