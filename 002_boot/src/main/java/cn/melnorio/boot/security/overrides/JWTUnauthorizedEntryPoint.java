/*
 * Answers Spring Security's rejection of an unauthenticated request with a JSON failure body that
 * carries the 401 status code and the message "timeout". The exception is not looked at, so every
 * cause gets the same body.
 */
package cn.melnorio.boot.security.overrides;

import cn.melnorio.boot.web.R;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.enums.ApiStatusEnum;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class JWTUnauthorizedEntryPoint implements AuthenticationEntryPoint {

    private final Logger LOG = LoggerFactory.getLogger(JWTUnauthorizedEntryPoint.class);

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException ex) {
        LOG.debug("Pre-authenticated entry point called. Rejecting access");
        WebUtils.writeJson(response, R.fail(ApiStatusEnum.FAILURE_401.getCode(), "timeout"));
    }

}
