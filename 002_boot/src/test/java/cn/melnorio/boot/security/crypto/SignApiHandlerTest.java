/*
 * Calls SimpleSignApiHandlerHandlerImpl directly, without a Spring context, using a secret map for
 * app1. A correctly signed envelope yields its bizData. The same envelope with one field changed
 * after signing is refused with a BizException carrying the FAILURE_SIGN code.
 */
package cn.melnorio.boot.security.crypto;

import cn.melnorio.boot.security.crypto.handler.impl.SimpleSignApiHandlerHandlerImpl;
import cn.melnorio.commons.domain.SignBody;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.extra.lang.JacksonUtils;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SignApiHandlerTest {

    /**
     * The request bound to the thread is cleared after each test so it cannot leak into other
     * tests on the same thread.
     */
    @AfterEach
    void reset() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void signedRequestIsAcceptedAndAChangedFieldRefused() {
        // A mock request is bound before the handler runs, so the handler sees a current request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        // The map goes from app key to secret; signing below must use the same s3cret.
        SimpleSignApiHandlerHandlerImpl handler = new SimpleSignApiHandlerHandlerImpl(Collections.singletonMap("app1", "s3cret"));
        SignBody body = new SignBody().setAppKey("app1").setVersion("1.0").setNonStr("n-1").setDevice("web")
                .setTimestamp(String.valueOf(System.currentTimeMillis() / 1000)).setBizData("{\"id\":1}");
        // Signing comes after all fields are set, because the signature covers them.
        body.sign("sign", "s3cret");

        // f0 holds the bizData text unchanged.
        assertEquals("{\"id\":1}", handler.handleRequest(JacksonUtils.toJson(body)).f0);

        // Changing device after signing makes the stored sign value stale.
        body.setDevice("ios");
        BizException ex = assertThrows(BizException.class, () -> handler.handleRequest(JacksonUtils.toJson(body)));
        assertEquals(ApiStatusEnum.FAILURE_SIGN.getCode(), ex.getErrorCode());
    }
}
