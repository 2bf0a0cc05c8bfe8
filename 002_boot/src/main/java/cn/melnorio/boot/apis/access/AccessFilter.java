/*
 * Servlet filter that guards configured internal URL patterns by the caller's Referer header. The
 * constructor reads the access settings once from WJeeProperties. For each request, isAllow
 * decides whether the chain continues. A rejected request never reaches the chain. Instead it gets
 * the CORS handling from WebUtils and a JSON FAILURE_403_DOMAIN body.
 */
package cn.melnorio.boot.apis.access;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.boot.apis.WJeeApiProperties;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.lang.PathUtils;
import cn.melnorio.commons.lang.RegExpUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessFilter implements Filter {
    private final static Logger log = LoggerFactory.getLogger(AccessFilter.class);

    private final boolean enabled;
    private final String allowDomain;
    private final List<String> checkUrls;

    /**
     * Settings are copied into final fields here, so the filter keeps the values it had when it
     * was built.
     */
    public AccessFilter(WJeeProperties properties) {
        WJeeApiProperties.AccessAllow accessAllow = properties.getApis().getAccess();
        this.enabled = accessAllow.isEnabled();
        this.allowDomain = accessAllow.getAllowDomain();
        this.checkUrls = accessAllow.getInternalUrls();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // The return stops the 403 body from being written after the chain has already produced a
        // response.
        if (isAllow(request)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // CORS handling runs before the body is written, because headers cannot be added once the
        // response is committed.
        WebUtils.allowCorsOnce(request, response);

        WebUtils.writeJson(response, ApiStatusEnum.FAILURE_403_DOMAIN);
    }

    private boolean isAllow(HttpServletRequest request) {
        try {
            // A disabled check or an empty pattern list lets every request through.
            if (!this.enabled || CollectionUtils.isEmpty(this.checkUrls)) {
                return true;
            }

            String plainRequestUri = WebUtils.getPlainRequestUrl(request);
            // 白名单 未检测的
            if (checkUrls.stream().noneMatch(s -> PathUtils.antMatches(s, plainRequestUri))) {
                return true;
            }

            String referer = request.getHeader("Referer");
            return RegExpUtils.isOfDomain(referer, this.allowDomain);
        } catch (Exception e) {
            log.warn("access check failed: {}", e.getMessage());
            return false;
        }
    }
}
