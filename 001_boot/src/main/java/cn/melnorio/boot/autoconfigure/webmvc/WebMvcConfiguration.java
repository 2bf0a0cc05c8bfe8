/*
 * Registers the MVC configurer, the static bean-lookup helper and, only when
 * wjee.webcontext.ssh.enabled is "true", the SSH web listener.
 */
package cn.melnorio.boot.autoconfigure.webmvc;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.commons.utils.CollectionUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.OrderComparator;

/**
 * @ 描述：本地化之Web 环境提交方式(vm/api)相关环境定制
 */
@Configuration
public class WebMvcConfiguration {

    /**
     * log for WebMvcConfiguration
     */
    private static final Logger log = LoggerFactory.getLogger(WebMvcConfiguration.class);

    /**
     * 提供统一的的Web MVC 默认配置
     *
     * @param properties   项目配置文件
     * @param interceptors 如有定制interceptor，可添加
     * @return 默认Web MVC配置
     */
    @Bean
    public DefaultWebMvcConfigurer getDefaultWebMvcConfigurer(WJeeProperties properties, ObjectProvider<List<WebHandlerInterceptor>> interceptors) {
        // getIfAvailable returns null when no WebHandlerInterceptor bean exists, so the list
        // passed on may be null.
        List<WebHandlerInterceptor> interceptorList = interceptors.getIfAvailable();
        if (CollectionUtils.isNotEmpty(interceptorList)) {
            // Sorts in place by getOrder, lowest value first, so interceptors reach
            // DefaultWebMvcConfigurer in priority order; e.g. orders 5, -1, 10 become -1, 5, 10.
            OrderComparator.sort(interceptorList);
        }
        return new DefaultWebMvcConfigurer(properties, interceptorList);
    }

    /**
     * 封装普通的获取spring bean功能，无其他依赖，随时引用
     *
     * @return SpringContextTemplate
     */
    @Bean
    public SpringContextTemplate getSpringContextTemplate() {
        // Creating this bean is what lets Spring inject the context into the static field behind
        // SpringContextTemplate's static lookups.
        return new SpringContextTemplate();
    }

    /**
     * 封装SSH(单Session)相关的逻辑，需要主动开启(设置wjee.webcontext.ssh.enabled=true即开启)
     *
     * @return SSHWebListener
     */
    @Bean
    @ConditionalOnProperty(prefix = "wjee.webcontext.ssh", name = "enabled", havingValue = "true")
    public SSHWebListener getSSHWebListener() {
        // Any other value of the property, or its absence, leaves this bean out.
        return new SSHWebListener();
    }

}
