/*
 * Adjusts MyBatis's Configuration at startup: an SLF4J log implementation with a prefix, a fetch
 * size of 200, a 15-second statement timeout, and JdbcType.NULL for null parameters. It ensures
 * MybatisProperties has mapper XML locations, defaulting to a classpath pattern. It registers type
 * aliases for classes annotated with MyBatisEntity under scanPackages. getOrder returns the lowest
 * possible value, which gives it the highest precedence among ordered customizers.
 */
package cn.melnorio.boot.autoconfigure.mybatis;

import cn.melnorio.boot.autoconfigure.annotation.MyBatisEntity;
import cn.melnorio.boot.commons.string.StringUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.ibatis.io.ResolverUtil;
import org.apache.ibatis.io.VFS;
import org.apache.ibatis.logging.slf4j.Slf4jImpl;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.JdbcType;
import org.mybatis.spring.boot.autoconfigure.ConfigurationCustomizer;
import org.mybatis.spring.boot.autoconfigure.MybatisProperties;
import org.mybatis.spring.boot.autoconfigure.SpringBootVFS;
import org.springframework.core.Ordered;

/**
 * MyBatis 配置文件定制化
 */
public class MyBatisConfigurationCustomizer implements ConfigurationCustomizer, Ordered {

    /**
     * Any of comma, semicolon, space, tab or newline separates packages, so "a.b;c.d e.f" yields
     * three packages.
     */
    private static final String LOCATION_DELIMITER = ",; \t\n";

    protected final String scanPackages;

    protected final MybatisProperties mybatisProperties;

    public MyBatisConfigurationCustomizer(MybatisProperties mybatisProperties, String scanPackage) {
        this.scanPackages = scanPackage;
        this.mybatisProperties = mybatisProperties;
    }

    @Override
    public void customize(Configuration configuration) {
        // The prefix is prepended to MyBatis's statement logger names, so these logs can be
        // filtered by that prefix.
        configuration.setLogPrefix("wjee.mybatis.");
        configuration.setLogImpl(Slf4jImpl.class);
        configuration.setDefaultFetchSize(200);
        // MyBatis reads this value as seconds: 15 s.
        configuration.setDefaultStatementTimeout(15);
        // Null parameters without an explicit jdbcType are bound as JdbcType.NULL.
        configuration.setJdbcTypeForNull(JdbcType.NULL);

        // Mapper xml
        addMapperLocation(null);

        // 注册@MyBatisEntity注解类
        registerAliasByAnnotation(configuration, scanPackages, MyBatisEntity.class);
    }

    /**
     * 注册Entity类的alias
     *
     * @param configuration
     */
    protected void registerAliasByAnnotation(Configuration configuration, String path, Class<? extends Annotation> annotationClz) {
        // A blank path skips alias scanning entirely.
        if (StringUtils.isBlank(path)) {
            return;
        }
        // SpringBootVFS lets ResolverUtil list classes packed inside a Spring Boot executable jar.
        VFS.addImplClass(SpringBootVFS.class);
        ResolverUtil<Class<?>> resolverUtil = new ResolverUtil<>();
        // Duplicate packages are dropped, so each is scanned once.
        String[] typeAliasPackageArray = CollectionUtils.tokenizeToUniqueArray(path, LOCATION_DELIMITER);
        resolverUtil.findAnnotated(annotationClz, typeAliasPackageArray);
        Set<Class<? extends Class<?>>> entityClassSet = resolverUtil.getClasses();
        // Each alias is the class's @Alias value or its simple name. Two classes with the same
        // simple name make MyBatis throw a TypeException.
        entityClassSet.forEach(item -> configuration.getTypeAliasRegistry().registerAlias(item));
    }

    /**
     * 动态添加MapperLocation
     */
    protected void addMapperLocation(String classPathMapperLocation) {
        // A HashSet removes duplicate locations but doesn't keep their order.
        Set<String> customMapperLocationSet = new HashSet<>();
        // 已经在配置中指定了，保留原有配置
        String[] mapperLocations = mybatisProperties.getMapperLocations();
        if (mapperLocations == null
                || mapperLocations.length == 0) {
            // Used only when no mapper locations are configured. Configured ones are kept as they
            // are.
            customMapperLocationSet.add("classpath*:spring/mybatis/**/*Mapper.xml");
        } else {
            Collections.addAll(customMapperLocationSet, mapperLocations);
        }
        // Passing null or blank adds nothing beyond the defaults or the configured locations.
        if (StringUtils.isNotBlank(classPathMapperLocation)) {
            customMapperLocationSet.add(classPathMapperLocation);
        }
        // 设置路径
        mybatisProperties.setMapperLocations(customMapperLocationSet.toArray(new String[customMapperLocationSet.size()]));
    }

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE gives the highest precedence among ordered customizers.
        return Integer.MIN_VALUE;
    }
}
