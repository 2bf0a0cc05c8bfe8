/*
 * Sets up Jersey inside a Spring Boot web application, and only when Jersey's Spring component
 * provider and the servlet API are both on the classpath. It exposes one ResourceConfig bean.
 * Spring injects the bean factory into that bean and then runs its init method, which scans
 * packages for resource classes, registers fixed components, copies Jersey properties from
 * WJeeProperties and can add Swagger listing. The inner config class is not static, so it reads
 * the outer class's apiPath.
 */
package cn.melnorio.boot.autoconfigure.webservice;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.webmvc.BeanFactoryAwareAdapter;
import cn.melnorio.boot.autoconfigure.webmvc.SpringContextTemplate;
import cn.melnorio.boot.commons.string.StringUtils;

import io.swagger.jaxrs.config.BeanConfig;
import io.swagger.jaxrs.listing.ApiListingResource;
import io.swagger.jaxrs.listing.SwaggerSerializers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.PostConstruct;
import javax.servlet.ServletRegistration;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;

import org.apache.commons.collections.MapUtils;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.spring.SpringComponentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnWebApplication
@ConditionalOnClass({SpringComponentProvider.class, ServletRegistration.class})
public class JerseyResourceConfiguration {

    private static final Logger log = LoggerFactory.getLogger(JerseyResourceConfiguration.class);

    // The empty default lets startup go on without the property; the Swagger base path is then
    // just the context path.
    @Value("${spring.jersey.application-path:}")
    private String apiPath;

    @PostConstruct
    public void postConstructLog() {
        log.debug("ListeningBoot::JerseyResourceConfiguration Post Construct...");
    }

    @Bean
    public ListeningJerseyResourceConfig wjeeResourceConfig(WJeeProperties properties) {
        return new ListeningJerseyResourceConfig(properties);
    }

    // This is a non-static inner class, so it can only be built through an instance of the outer
    // configuration, as the bean method does.
    @ApplicationPath("/")
    public class ListeningJerseyResourceConfig extends ResourceConfig implements BeanFactoryAwareAdapter {

        private ConfigurableListableBeanFactory beanFactory;

        private WJeeProperties properties;

        /**
         * Unlike apiPath, this has no default value, so the property must resolve when the bean is
         * injected.
         */
        @Value("${server.servlet.context-path}")
        private String webContext;

        ListeningJerseyResourceConfig(WJeeProperties properties) {
            this.properties = properties;
        }

        @PostConstruct
        public void registerJerseyConfig() {
            log.info("WJeeBoot::Init Jersey Config Starting...");
            // The bean factory set earlier is used here to get the package names; the same array
            // is used for the resource scan and for Swagger.
            String[] resourcePackage = getConfigLocation(beanFactory);
            //注册Jersey资源类，可用来处理业务逻辑
            registerClasses(SpringContextTemplate.findAllClasses(resourcePackage, Path.class));
            //注册健康检测探针，超短路
            register(JerseyHealthController.class);
            register(LoggingFeature.class);
            //设置配置项
            settingJerseyResourceConfigProperties();
            //注册Swagger相关资源
            configSwagger(StringUtils.join(Arrays.asList(resourcePackage), ","));
        }

        /**
         * A null jersey section leaves the Jersey properties unchanged. The override map is added
         * after the two logging levels, so an override with the same key replaces them.
         * addProperties is only called when at least one entry was collected.
         */
        private void settingJerseyResourceConfigProperties() {
            Map<String, Object> additionalProperties = new HashMap<>();
            WJeeProperties.JerseySettings jerseySettings = properties.getJersey();
            if (jerseySettings == null) {
                return;
            }
            if (jerseySettings.isPrintLoggingFeatureServerLog()) {
                // This raises the server-side logger of the LoggingFeature registered above to
                // INFO, so it writes request and response logs.
                additionalProperties.put(org.glassfish.jersey.logging.LoggingFeature.LOGGING_FEATURE_LOGGER_LEVEL_SERVER, Level.INFO.getName());
            }
            if (jerseySettings.isPrintLoggingFeatureClientLog()) {
                additionalProperties.put(org.glassfish.jersey.logging.LoggingFeature.LOGGING_FEATURE_LOGGER_LEVEL_CLIENT, Level.INFO.getName());
            }
            if (jerseySettings.getOverridesSettings() != null) {
                additionalProperties.putAll(jerseySettings.getOverridesSettings());
            }
            if (MapUtils.isNotEmpty(additionalProperties)) {
                addProperties(additionalProperties);
            }
        }


        /**
         * When Swagger is disabled, this returns before anything is registered. Otherwise it adds
         * the listing resource and serializers, then fills in BeanConfig. setScan(true) comes last
         * because the scan uses the package and base path set just before it.
         */
        private void configSwagger(String resourcesScanPath) {
            if (!properties.getSwagger().isEnableJerseySwagger()) {
                return;
            }
            register(ApiListingResource.class);
            register(SwaggerSerializers.class);
            BeanConfig beanConfig = new BeanConfig();
            beanConfig.setConfigId("Spring-Boot-Jersey-Swagger");
            beanConfig.setTitle("Spring-Boot-Jersey-Swagger");
            beanConfig.setVersion("V2");
            beanConfig.setSchemes(new String[]{"http", "https"});
            beanConfig.setPrettyPrint(true);
            beanConfig.setResourcePackage(resourcesScanPath);
            // Example: a context path of "/app" with an application path of "/api" gives
            // "/app/api"; with no application path it gives "/app".
            beanConfig.setBasePath(webContext + apiPath);
            beanConfig.setScan(true);
        }

        @Override
        public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
            // The cast expects a ConfigurableListableBeanFactory; any other factory type throws
            // ClassCastException.
            this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
        }

    }

}
