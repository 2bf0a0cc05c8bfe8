/*
 * Applies configuration-driven settings to Spring MVC through WebMvcConfigurer callbacks, which
 * the framework calls while building its setup. The webcontext section of the properties supplies
 * an optional redirect for the root path and per-route CORS rules. The interceptors handed to the
 * constructor are registered as given.
 */
package cn.melnorio.boot.autoconfigure.webmvc;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.commons.string.StringUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.config.annotation.CorsRegistration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * web配置加载
 */
public class DefaultWebMvcConfigurer implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(DefaultWebMvcConfigurer.class);
    /**
     * HandlerInceptor加载集合
     */
    private List<WebHandlerInterceptor> interceptorAdapterList;
    /**
     * 配置文件属性
     */
    protected WJeeProperties properties;

    /**
     * The interceptor list may be null or empty; addInterceptors then registers nothing.
     */
    public DefaultWebMvcConfigurer(WJeeProperties properties, List<WebHandlerInterceptor> interceptorList) {
        this.properties = properties;
        this.interceptorAdapterList = interceptorList;
    }

    @PostConstruct
    public void postConstructLog() {
        log.debug("ListeningBoot::ListeningWebMvcConfiguration Post Construct...");
    }

    /**
     * 配置默认跳转页面
     */
    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        WJeeProperties.WebContext webcontext = properties.getWebcontext();
        if (webcontext.isDefaultRedirect()) {
            // For example, the page /index gives the view name redirect:/index, so a request for /
            // is redirected there.
            registry.addViewController("/").setViewName("redirect:" + webcontext.getDefaultRedirectPage());
        }
    }

    /**
     * 配置拦截路径与拦截器
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        if (CollectionUtils.isEmpty(interceptorAdapterList)) {
            return;
        }
        for (WebHandlerInterceptor inteceptor : interceptorAdapterList) {
            // Each interceptor supplies its own path patterns through getMapping, and no
            // exclusions are added.
            registry.addInterceptor(inteceptor).addPathPatterns(inteceptor.getMapping());
        }
    }

    /**
     * 配置跨域
     */
    @Override
    public void addCorsMappings(CorsRegistry registry) {
        WJeeProperties.WebContext webContext = properties.getWebcontext();
        if (webContext.getCors() == null || !webContext.getCors().isEnabled()) {
            return;
        }
        // Only the map's values are used: each route carries its own path, and the keys are
        // ignored here.
        Map<String, WJeeProperties.WebContext.CorsSetting.RoutingCors> routes = webContext.getCors().resolveDefaultsRoutingCors();
        if (MapUtils.isEmpty(routes)) {
            return;
        }
        for (Map.Entry<String, WJeeProperties.WebContext.CorsSetting.RoutingCors> entry : routes.entrySet()) {
            corsCustomSettingsToConfiguration(registry, entry.getValue());
        }
    }

    /**
     * 自定义跨域设置
     *
     * @param registry     跨域配置
     * @param routingCores 多跨域配置相关
     */
    private void corsCustomSettingsToConfiguration(CorsRegistry registry, WJeeProperties.WebContext.CorsSetting.RoutingCors routingCores) {
        // Builds one registration per route from string settings. Credentials are allowed only for
        // the text true in any letter case. Methods, origins, headers and exposed headers are list
        // strings that the CollectionUtils helper splits into arrays.
        CorsRegistration corsRegistration = registry.addMapping(routingCores.getPath());
        //是否支持认证信息
        corsRegistration.allowCredentials(Boolean.parseBoolean(routingCores.getSupportsCredentials()));
        //支持多种method
        corsRegistration.allowedMethods(CollectionUtils.tokenizeToUniqueArray(routingCores.getAllowedHttpMethods()));
        //支持多个源
        corsRegistration.allowedOrigins(CollectionUtils.tokenizeToUniqueArray(routingCores.getAllowedOrigins()));
        //支持多种类型头部
        String allowedHttpHeaders = routingCores.getAllowedHttpHeaders();
        String allowedExtHttpHeaders = routingCores.getAllowedExtHttpHeaders();
        // Extra headers are appended to the base list, so Content-Type plus X-Token gives
        // Content-Type,X-Token before splitting. A blank extra value leaves the base list as it
        // is.
        if (StringUtils.isNotBlank(allowedExtHttpHeaders)) {
            allowedHttpHeaders += ","
                    + allowedExtHttpHeaders;
        }

        corsRegistration.allowedHeaders(CollectionUtils.tokenizeToUniqueArray(allowedHttpHeaders));
        //暴露headers
        corsRegistration.exposedHeaders(CollectionUtils.tokenizeToUniqueArray(routingCores.getExposedHeaders()));
        // The max age is in seconds and must be numeric text, otherwise Long.valueOf throws
        // NumberFormatException out of this callback.
        corsRegistration.maxAge(Long.valueOf(routingCores.getPreflightMaxAge()));
    }

}
