/*
 * Registers MyBatis beans when SqlSessionFactory is on the classpath: a routing plugin unless one
 * already exists, and, through the nested configuration, a MyBatis-Plus customizer. The nested
 * class loads only when ConfigurationCustomizer is present and wjee.mybatis.customizer is "true"
 * or unset.
 */
package cn.melnorio.boot.mybatis;

import cn.melnorio.boot.context.AbstractBeanFactory;
import cn.melnorio.boot.mybatis.datasource.DsLookupStrategy;
import cn.melnorio.boot.mybatis.datasource.MyBatisDsPlugin;
import cn.melnorio.boot.mybatis.mbp.MbpConfigCustomizer;

import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis 自动配置
 */
@Configuration
@ConditionalOnClass({SqlSessionFactory.class})
public class MyBatisConfiguration {

    @Bean
    @ConditionalOnMissingBean(MyBatisDsPlugin.class)
    public MyBatisDsPlugin myBatisMultiDataSourceInterceptor(ObjectProvider<DsLookupStrategy> lookup) {
        // getIfAvailable yields null when no DsLookupStrategy bean exists, so in that case the
        // plugin is built with null.
        return new MyBatisDsPlugin(lookup.getIfAvailable());
    }

    /**
     * MyBatis-Plus 配置
     */
    @Configuration
    @EnableConfigurationProperties(MybatisPlusProperties.class)
    @ConditionalOnClass(ConfigurationCustomizer.class)
    @ConditionalOnProperty(prefix = "wjee.mybatis", name = "customizer", havingValue = "true", matchIfMissing = true)
    public static class MbpConfiguration extends AbstractBeanFactory {

        @Bean
        public MbpConfigCustomizer getMbpConfigCustomizer(MybatisPlusProperties mybatisPlusProperties) {
            // The locations from getConfigLocation are joined with ";" into one string and passed
            // to the customizer as its scan package value; for example {"a", "b"} becomes "a;b".
            String[] configLocation = getConfigLocation();
            String scanPackage = StringUtils.join(Arrays.asList(configLocation), ";");
            return new MbpConfigCustomizer(mybatisPlusProperties, scanPackage);
        }

    }


}
