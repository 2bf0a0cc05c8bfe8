/*
 * Answers a successful form login in one of two ways. Requests that HttpWebUtils.isAjaxRequest
 * judges to be AJAX get a fixed JSON success body. All other requests fall through to the parent's
 * redirect to the saved or default target URL.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import cn.melnorio.boot.commons.http.HttpWebUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

/**
 * 处理请求AJAX方式登录成功
 */
public class AjaxAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    /**
     * @see SimpleUrlAuthenticationSuccessHandler#onAuthenticationSuccess(HttpServletRequest, HttpServletResponse, Authentication)
     */
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // AJAX请求鉴定
        if (!HttpWebUtils.isAjaxRequest(request)) {
            super.onAuthenticationSuccess(request, response, authentication);
            // Returning here keeps a redirected response from also receiving the JSON body.
            return;
        }
        HttpWebUtils.writeJson(response, "{\"success\":\"true\", \"message\":\"success\"}");

    }
}
