/*
 * Turns BootRuntimeException and its subclasses thrown by controllers into JSON answers, with
 * separate messages for cipher and token failures.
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
 * <b> 描述：参数加解密统一异常处理
 * <br> 定制化返回信息(JSON格式)
 */
@ControllerAdvice
public class RestSecurityExceptionAdvice extends BaseController {

    /**
     * 统一处理BootRuntimeException异常
     *
     * @param e e
     * @return ResponseEntity<?>
     */
    @ResponseBody
    @ExceptionHandler(BootRuntimeException.class)
    public ResponseEntity<?> handleException(Exception e) {
        if (e instanceof CipherAdviceRuntimeException) {
            // Cipher failures from the security customizers get a generic encrypt/decrypt failure
            // message, without the cause.
            return fail("参数加/解密失败");
        } else if (e instanceof TokenAdviceRuntimeException) {
            // Token failures use code -1 with no data.
            return render("-1", "会话令牌验证失败", null);
        }
        // Any other BootRuntimeException gets the generic system error message.
        return fail("系统异常，请稍后再试！");
    }

}
