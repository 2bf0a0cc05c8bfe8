/*
 * Builds a Spring CorsFilter whose configuration source is fixed once at construction from the
 * wjee.context.cors routes. Each route becomes one CorsConfiguration registered under its path
 * pattern. Later changes to the properties object do not reach the filter.
 */
package cn.melnorio.boot.autoconfigure.cors;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.commons.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * 跨域过滤器：按 wjee.context.cors 的路由设置（与 DefaultWebMvcConfigurer 相同）处理跨域请求
 */
public class CorsFilter extends org.springframework.web.filter.CorsFilter {

    public CorsFilter(WJeeProperties.WJeeContext context) {
        super(buildSource(context));
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists.
     */
    private static UrlBasedCorsConfigurationSource buildSource(WJeeProperties.WJeeContext context) {
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        Map<String, WJeeProperties.WJeeContext.CorsSetting.RoutingCors> routes = context.getCors().resolveDefaultsRoutingCors();
        for (WJeeProperties.WJeeContext.CorsSetting.RoutingCors routingCors : routes.values()) {
            CorsConfiguration configuration = new CorsConfiguration();
            configuration.setAllowCredentials(Boolean.parseBoolean(routingCors.getSupportsCredentials()));
            configuration.setAllowedMethods(Arrays.asList(CollectionUtils.tokenizeToUniqueArray(routingCors.getAllowedHttpMethods())));
            configuration.setAllowedOrigins(Arrays.asList(CollectionUtils.tokenizeToUniqueArray(routingCors.getAllowedOrigins())));
            String allowedHttpHeaders = routingCors.getAllowedHttpHeaders();
            if (StringUtils.isNotBlank(routingCors.getAllowedExtHttpHeaders())) {
                // With the defaults, * plus an extension of X-Token yields *,X-Token, which is
                // tokenised into two entries.
                allowedHttpHeaders = allowedHttpHeaders + "," + routingCors.getAllowedExtHttpHeaders();
            }
            configuration.setAllowedHeaders(Arrays.asList(CollectionUtils.tokenizeToUniqueArray(allowedHttpHeaders)));
            configuration.setExposedHeaders(Arrays.asList(CollectionUtils.tokenizeToUniqueArray(routingCors.getExposedHeaders())));
            // Max age is in seconds, so the default 1800 is thirty minutes. Non-numeric text
            // throws NumberFormatException and the filter cannot be built.
            configuration.setMaxAge(Long.parseLong(routingCors.getPreflightMaxAge()));
            // Route names are not used; only the path keys the registration, so of two routes
            // sharing a path, the one iterated later remains.
            source.registerCorsConfiguration(routingCors.getPath(), configuration);
        }
        return source;
    }
}
