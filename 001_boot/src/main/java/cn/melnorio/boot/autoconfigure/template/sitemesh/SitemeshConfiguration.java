/*
 * Sets up SiteMesh decoration of HTML responses and serves the decorator pages. The filter maps
 * request paths to decorator URLs under /sitemesh. The nested controller answers those URLs with
 * view names under common/layouts/, so the decorator sitemesh-default.html is rendered as the view
 * common/layouts/sitemesh-default.html. The configuration only applies when
 * ConfigurableSiteMeshFilter is on the classpath.
 */
package cn.melnorio.boot.autoconfigure.template.sitemesh;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.sitemesh.builder.SiteMeshFilterBuilder;
import org.sitemesh.config.ConfigurableSiteMeshFilter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.HttpStatus;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.server.ResponseStatusException;

/**
 * Sitemesh配置类
 */
@Configuration
@ConditionalOnClass(ConfigurableSiteMeshFilter.class)
@EnableConfigurationProperties(WJeeProperties.class)
public class SitemeshConfiguration {
    /**
     * Sitemesh路径匹配器，匹配/**，用以配置排除文件
     */
    private static final String PATH_MATCH_ALL = "/**";
    /**
     * Sitemesh路径匹配器，匹配/login 匹配具体页面，用以配置登录页
     */
    private static final String PATH_MATCH_LOGIN = "/login";
    /**
     * 文件路径分割符
     */
    private static final String FILE_SEPRATOR = "/";
    /**
     * 默认登录页模块
     */
    private static final String DEFAULT_SITEMESH_LOGIN = "sitemesh-login.html";
    /**
     * 默认主页面模块
     */
    private static final String DEFAULT_SITEMESH_MAIN = "sitemesh-default.html";
    /**
     * 匹配模块预先路径
     */
    private static final String PREFIX_MAPPING = "/sitemesh";
    /**
     * 模板路径前缀
     */
    private static final String RESOURCE_RPREFIX = "common/layouts/";

    /**
     * Http请求过滤器注册，对于请求返回的HTML进行sitemesh模块组装
     *
     * @return Http请求过滤器注册类
     */
    @Bean(name = "sitemesh")
    public FilterRegistrationBean<CustomSiteMeshFilter> wjeeSiteMeshFilter(WJeeProperties properties) {
        CustomSiteMeshFilter customSiteMesh = new CustomSiteMeshFilter(properties);
        return new FilterRegistrationBean<>(customSiteMesh);
    }

    /**
     * 自定义可配置Sitemesh
     */
    public static class CustomSiteMeshFilter extends ConfigurableSiteMeshFilter {
        private WJeeProperties properties;

        private CustomSiteMeshFilter(WJeeProperties properties) {
            this.properties = properties;
        }

        /**
         * 应用自定义配置，对于请求的类型以及需要sitemesh包含的模块进行路径匹配并加载相应的sitemesh模块
         *
         * @param builder SiteMeshFilterBuilder控制器
         */
        @Override
        protected void applyCustomConfiguration(SiteMeshFilterBuilder builder) {
            // Only these two content types are decorated. The exclusion below keeps the decorator
            // pages served under /sitemesh from being decorated in turn.
            builder.setMimeTypes(new String[]{"text/html", "application/xhtml+xml"});
            // PREFIX_MAPPING路径的请求，不处理
            builder.addExcludedPath(PREFIX_MAPPING + PATH_MATCH_ALL);
            LinkedHashMap<String, String> decoratorsMap = properties.getTemplates().getSitemeshDecorator();
            // With no configured decorators, two defaults apply: /login gets
            // /sitemesh/sitemesh-login.html, and every other path gets
            // /sitemesh/sitemesh-default.html. Once any decorator is configured, both defaults are
            // dropped, the login one included.
            if (decoratorsMap == null || MapUtils.isEmpty(decoratorsMap)) {
                addDecorator(builder, PATH_MATCH_LOGIN, DEFAULT_SITEMESH_LOGIN);
                addDecorator(builder, PATH_MATCH_ALL, DEFAULT_SITEMESH_MAIN);
                return;
            }
            for (Map.Entry<String, String> entry : decoratorsMap.entrySet()) {
                String entryKey = entry.getKey();
                String key = entryKey.startsWith(FILE_SEPRATOR) ? entryKey : FILE_SEPRATOR + entryKey;
                addDecorator(builder, key, entry.getValue());
            }
        }

        /**
         * 获取模块标签路径地址
         *
         * @param decorator 标签名
         * @return 模块地址路径
         */
        private String getDecoratorPage(String decorator) {
            return PREFIX_MAPPING + FILE_SEPRATOR + decorator;
        }

        /**
         * 添加模版装饰器
         *
         * @param builder 模板包装器
         * @param pattern 路径匹配模式
         * @param mapping 匹配路径
         */
        private void addDecorator(SiteMeshFilterBuilder builder, String pattern, String mapping) {
            builder.addDecoratorPath(pattern, getDecoratorPage(mapping));
        }
    }

    /**
     * 路径匹配Controller
     */
    @Controller
    @RequestMapping(value = PREFIX_MAPPING)
    public class SitemeshMappingController {
        /**
         * 匹配模版装饰器路径
         *
         * @param mapping 模版名称
         * @return 模版资源文件路径
         */
        @RequestMapping("/{mapping}")
        public String doFilter(@PathVariable("mapping") String mapping) {
            // Answers 404 for an empty name, a name containing a forward or back slash, and . or
            // .., so the view stays one name directly under common/layouts/. For example,
            // sitemesh-login.html returns the view common/layouts/sitemesh-login.html.
            if (mapping == null || mapping.isEmpty() || mapping.contains(FILE_SEPRATOR)
                    || mapping.contains("\\") || ".".equals(mapping) || "..".equals(mapping)) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND);
            }
            return RESOURCE_RPREFIX + mapping;
        }
    }
}
