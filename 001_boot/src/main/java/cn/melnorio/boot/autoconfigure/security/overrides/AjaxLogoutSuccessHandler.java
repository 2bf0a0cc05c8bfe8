/*
 * Handles logout success with the same split as the login handler: AJAX requests receive a JSON
 * success reply through HttpWebUtils.writeJson, and every other request is passed to the inherited
 * handle method.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import cn.melnorio.boot.commons.http.HttpWebUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AbstractAuthenticationTargetUrlRequestHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

/**
 * 处理请求AJAX方式注销成功
 */
public class AjaxLogoutSuccessHandler extends AbstractAuthenticationTargetUrlRequestHandler
        implements LogoutSuccessHandler {

    public void onLogoutSuccess(HttpServletRequest request,
                                HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // AJAX请求鉴定
        if (!HttpWebUtils.isAjaxRequest(request)) {
            // handle works out the target URL from the configured default and redirects, so
            // ordinary browser logouts end on a page rather than on JSON.
            super.handle(request, response, authentication);
            return;
        }
        HttpWebUtils.writeJson(response, true, "success");
    }
}
