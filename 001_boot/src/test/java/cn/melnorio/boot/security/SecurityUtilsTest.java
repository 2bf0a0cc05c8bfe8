/*
 * Tests two static helpers of SpringSecurityUtils, one against a security context set by hand and
 * one against the session of a mock request. The security context is bound to the thread and set
 * directly in a test, so clearContext removes it after each test.
 */
package cn.melnorio.boot.security;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.security.authentication.SpringSecurityUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.WebAttributes;

/**
 * The current user's helpers.
 */
class SecurityUtilsTest {

    /**
     * Runs after each test; without it the anonymous authentication set in one test would stay on
     * the thread for the next test.
     */
    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void anonymousUserIsNoRbacAdmin() {
        // An anonymous token holding only ROLE_ANONYMOUS, for which isRbacAdmin must report false.
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        assertThat(SpringSecurityUtils.isRbacAdmin()).isFalse();
    }

    @Test
    void clearLastExceptionMsgClearsTheLoginError() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Stores a login failure under the session attribute Spring Security uses for the last
        // authentication exception.
        request.getSession().setAttribute(WebAttributes.AUTHENTICATION_EXCEPTION, new BadCredentialsException("bad"));
        SpringSecurityUtils.clearLastExceptionMsg(request);
        // After clearing, no message is found for the request any more.
        assertThat(SpringSecurityUtils.getLastExceptionMsg(request)).isNull();
    }
}
