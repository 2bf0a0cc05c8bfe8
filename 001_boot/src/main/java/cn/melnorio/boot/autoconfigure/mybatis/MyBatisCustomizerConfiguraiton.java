/*
 * Sets up MyBatis support when the SqlSessionFactory class is on the classpath. It registers a
 * DataSourceTransactionManager named transactionManager and a MyBatisMultiDataSourceInterceptor,
 * each only if no bean of that type exists yet. Unless wjee.mybatis.with-default-customizer is set
 * to something other than true, it also registers a MyBatisConfigurationCustomizer. That
 * customizer's alias scan path is the locations from getConfigLocation joined with ";". The
 * startup hooks only write debug logs.
 */
package cn.melnorio.boot.autoconfigure.mybatis;

import cn.melnorio.boot.autoconfigure.webmvc.AbstractBeanFactory;
import cn.melnorio.boot.commons.string.StringUtils;

import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.boot.autoconfigure.MybatisProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * MyBatis多数据源(支持主从切换),[Spring Boot已经提供默认的MyBatis配置，如：依赖加入mybatis-spring-boot-starter]
 */
@Configuration
@ConditionalOnClass(SqlSessionFactory.class)
public class MyBatisCustomizerConfiguraiton extends AbstractBeanFactory implements InitializingBean {

    private final static Logger log = LoggerFactory.getLogger(MyBatisCustomizerConfiguraiton.class);

    @PostConstruct
    public void postConstructLog() {
        log.debug("WJeeBoot::MyBatisCustomizerConfiguraiton Post Construct...");
    }

    /**
     * 事务管理器的bean实现
     */
    @Bean(name = "transactionManager")
    @ConditionalOnMissingBean(DataSourceTransactionManager.class)
    public DataSourceTransactionManager transactionManager(DataSource dataSource) {
        // Transactions bind to whichever DataSource bean the context injects here.
        return new DataSourceTransactionManager(dataSource);
    }

    /**
     * MyBatis数据源服务切换拦截器
     */
    @Bean
    @ConditionalOnMissingBean(MyBatisMultiDataSourceInterceptor.class)
    public MyBatisMultiDataSourceInterceptor myBatisMultiDataSourceInterceptor() {
        // A user-defined bean of this type suppresses this default interceptor.
        return new MyBatisMultiDataSourceInterceptor();
    }

    /**
     * MyBatis模式定义,使用Spring Boot配置作为基础属性，再进行相应的扩展属性定义
     */
    @Bean
    @ConditionalOnProperty(prefix = "wjee.mybatis", name = "with-default-customizer", havingValue = "true", matchIfMissing = true)
    public MyBatisConfigurationCustomizer defaultMyBatisConfigurationCustomizer(MybatisProperties mybatisProperties) {
        // The property's havingValue and matchIfMissing settings mean that leaving it unset still
        // creates this customizer.
        String[] configLocation = getConfigLocation();
        // ";" is one of the customizer's delimiters, so ["a.b", "c.d"] becomes "a.b;c.d" and
        // splits back into the same two packages.
        String scanPackage = StringUtils.join(Arrays.asList(configLocation), ";");
        return new MyBatisConfigurationCustomizer(mybatisProperties, scanPackage);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after properties are set, and it only logs.
        log.debug("WJeeBoot::Init MyBatis Configuration finish....");
    }

}
