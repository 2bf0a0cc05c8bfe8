/*
 * Servlet filter that, when access checking is enabled, refuses requests whose path matches one of
 * the configured check patterns unless their Referer header falls within the allowed domain. The
 * three settings are read once from the properties in the constructor. doFilter asks isAllow. An
 * allowed request continues down the filter chain. A refused one gets CORS headers and a
 * domain-403 JSON body instead, and the chain is not called.
 */
package cn.melnorio.boot.security.access;

import cn.melnorio.boot.WJeeProperties;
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

/**
 * 授权域名访问
 */
public class AccessFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AccessFilter.class);

    /**
     * 是否启用
     */
    private final boolean enabled;

    /**
     * 授权域名
     */
    private final String allowDomain;

    /**
     * 需要授权域名检查的URL
     */
    private final List<String> checkUrls;

    /**
     * Reads the same access settings as AccessInterceptor, plus the internal URL patterns, which
     * only this filter uses to decide which paths are checked.
     */
    public AccessFilter(WJeeProperties properties) {
        WJeeProperties.SecurityConfig.AccessAllow accessAllow = properties.getSecurity().getAccess();
        this.enabled = accessAllow.isEnabled();
        this.allowDomain = accessAllow.getAllowDomain();
        this.checkUrls = accessAllow.getInternalUrls();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        if (this.isAllow(request)) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            // Adds CORS headers through WebUtils before writing the refusal, so the error body
            // goes out with CORS headers as well.
            WebUtils.allowCorsOnce(request, response);
            WebUtils.writeJson(response, ApiStatusEnum.FAILURE_403_DOMAIN);
        }
    }

    private boolean isAllow(HttpServletRequest request) {
        try {
            // Disabled checking or an empty pattern list lets every request through without
            // looking at the Referer.
            if (!enabled || CollectionUtils.isEmpty(checkUrls)) {
                return true;
            }

            String plainRequestUri = WebUtils.getPlainRequestUrl(request);
            if (this.checkUrls.stream().noneMatch(s -> PathUtils.antMatches(s, plainRequestUri))) {
                return true;
            }

            String referer = request.getHeader("Referer");
            return RegExpUtils.isOfDomain(referer, this.allowDomain);
        } catch (Exception e) {
            // Any exception from path matching or the domain check ends in a refusal rather than
            // letting the request pass.
            log.warn("access domain check failed: {}", e.getMessage());
            return false;
        }

    }

}
