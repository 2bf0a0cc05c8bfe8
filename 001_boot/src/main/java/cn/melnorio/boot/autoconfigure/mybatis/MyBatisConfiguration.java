/*
 * Registers MyBatis support when SqlSessionFactory is on the classpath. The outer class defines a
 * MyBatisDsPlugin built around an optional DsLookupStrategy, unless the context already has such a
 * plugin. The nested MbpConfiguration adds MyBatis-Plus beans: a configuration customizer fed with
 * the bound MybatisPlusProperties and the configured locations, and a field meta-object handler.
 * The nested part is active only when MyBatis-Plus's ConfigurationCustomizer class is present and
 * wjee.mybatis.customizer is "true" or unset.
 */
package cn.melnorio.boot.autoconfigure.mybatis;

import cn.melnorio.boot.autoconfigure.mybatis.datasource.DsLookupStrategy;
import cn.melnorio.boot.autoconfigure.mybatis.datasource.MyBatisDsPlugin;
import cn.melnorio.boot.autoconfigure.mybatis.mbp.MbpConfigCustomizer;
import cn.melnorio.boot.autoconfigure.mybatis.mbp.MbpFieldsMetaObjectHandler;
import cn.melnorio.boot.autoconfigure.web.AbstractBeanFactory;

import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis配置类
 *
 */
@Configuration
@ConditionalOnClass(SqlSessionFactory.class)
public class MyBatisConfiguration implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(MyBatisConfiguration.class);

    @Bean
    @ConditionalOnMissingBean(MyBatisDsPlugin.class)
    public MyBatisDsPlugin myBatisMultiDataSourceInterceptor(ObjectProvider<DsLookupStrategy> lookup) {
        // Without a DsLookupStrategy bean, getIfAvailable yields null and the plugin is built with
        // null.
        return new MyBatisDsPlugin(lookup.getIfAvailable());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once after Spring has populated this configuration bean; it only writes a debug
        // line.
        log.debug("WJeeBoot::Init MyBatis Configuration finish....");
    }

    /**
     * MyBatis Plus配置
     */
    @Configuration
    @EnableConfigurationProperties(MybatisPlusProperties.class)
    @ConditionalOnClass(ConfigurationCustomizer.class)
    @ConditionalOnProperty(prefix = "wjee.mybatis", name = "customizer", havingValue = "true", matchIfMissing = true)
    public static class MbpConfiguration extends AbstractBeanFactory {
        @Bean
        public MbpConfigCustomizer getMbpConfigCustomizer(MybatisPlusProperties mybatisPlusProperties) {
            // The locations come from AbstractBeanFactory and are joined with ";", so {"a.b",
            // "c.d"} becomes "a.b;c.d".
            final String[] configLocation = this.getConfigLocation();
            final String scanPackage = StringUtils.join(Arrays.asList(configLocation), ";");
            return new MbpConfigCustomizer(mybatisPlusProperties, scanPackage);
        }


        /**
         * Unlike the plugin above, this bean has no missing-bean condition, so it is registered
         * whenever the nested configuration is active.
         */
        @Bean
        public MbpFieldsMetaObjectHandler getMbpFieldsMetaObjectHandler() {
            return new MbpFieldsMetaObjectHandler();
        }
    }
}
