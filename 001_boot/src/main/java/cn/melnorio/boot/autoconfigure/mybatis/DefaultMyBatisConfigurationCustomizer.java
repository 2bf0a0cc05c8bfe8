/*
 * Applies default MyBatis settings to a Configuration: a log prefix, SLF4J logging, a fetch size
 * of 200, a 15-second statement timeout and JDBC NULL for untyped null parameters. It fills in a
 * default mapper XML pattern when none is configured. It then scans the configured packages for
 * MyBatisEntity classes and registers each one as a type alias.
 */
package cn.melnorio.boot.autoconfigure.mybatis;

import cn.melnorio.boot.autoconfigure.annotation.MyBatisEntity;
import cn.melnorio.boot.commons.utils.CollectionUtils;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.apache.ibatis.io.ResolverUtil;
import org.apache.ibatis.io.VFS;
import org.apache.ibatis.logging.slf4j.Slf4jImpl;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.JdbcType;
import org.mybatis.spring.boot.autoconfigure.MybatisProperties;
import org.mybatis.spring.boot.autoconfigure.SpringBootVFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMyBatisConfigurationCustomizer implements MyBatisConfigurationCustomizer {
    private static final Logger log = LoggerFactory.getLogger(DefaultMyBatisConfigurationCustomizer.class);

    /**
     * 包路径分隔符
     */
    private static final String LOCATION_DELIMITER = ",; \t\n";

    /**
     * 实体类扫描包路径
     */
    private final String scanPackages;

    /**
     * MyBatis配置属性
     */
    private final MybatisProperties mybatisProperties;

    /**
     * scanPackage may list several packages separated by commas, semicolons, spaces, tabs or
     * newlines.
     */
    public DefaultMyBatisConfigurationCustomizer(MybatisProperties mybatisProperties, String scanPackage) {
        this.scanPackages = scanPackage;
        this.mybatisProperties = mybatisProperties;
    }

    @Override
    public void customize(Configuration configuration) {
        // MyBatis prepends this prefix to the logger names it derives for statements.
        configuration.setLogPrefix("wjee.mybatis.");
        //LOG
        configuration.setLogImpl(Slf4jImpl.class);
        //设置JDBC执行缓存大小
        //这个参数可以被查询设置覆盖。
        configuration.setDefaultFetchSize(200);
        //设置数据库执行语句超时时间
        //这个设置是在抛出异常之前，驱动程序等待数据库返回请求结果的秒数。
        //这个参数可以被查询设置覆盖。
        configuration.setDefaultStatementTimeout(15);
        //当没有为参数提供特定的 JDBC类型时，为空值指定 JDBC 类型
        configuration.setJdbcTypeForNull(JdbcType.NULL);

        // The default is written back into the properties only when the locations are null or
        // empty, so any explicit setting wins.
        String[] mapperLocations = mybatisProperties.getMapperLocations();
        if (mapperLocations == null || mapperLocations.length == 0) {
            mybatisProperties.setMapperLocations(new String[]{"classpath*:spring/mybatis/**/*Mapper.xml"});
        }

        registerAliasByAnnotation(configuration, scanPackages, MyBatisEntity.class);
    }

    /**
     * 根据注解注册别名
     *
     * @param configuration  configuration
     * @param path           path
     * @param annotationClz  annotationClz
     */
    protected void registerAliasByAnnotation(Configuration configuration, String path, Class<? extends Annotation> annotationClz) {
        //此类是mybatis-spring-boot-autoconfigure包中的类，可以解决SpringBoot打包后的别名扫描问题
        VFS.addImplClass(SpringBootVFS.class);
        //创建一个ResolverUtil对象
        ResolverUtil<Class<?>> resolverUtil = new ResolverUtil<>();
        //按分隔符拆分包路径
        String[] typeAliasPackageArray = CollectionUtils.tokenizeToUniqueArray(path, LOCATION_DELIMITER);
        //扫描带注解的类
        resolverUtil.findAnnotated(annotationClz, typeAliasPackageArray);
        //获取扫到的类
        Set<Class<? extends Class<?>>> entityClassSet = resolverUtil.getClasses();
        // Each class is registered under its @Alias value or its simple name. Two scanned classes
        // with the same simple name in different packages make MyBatis throw a TypeException.
        entityClassSet.forEach(item -> configuration.getTypeAliasRegistry().registerAlias(item));
    }

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE is the smallest possible order value.
        return Integer.MIN_VALUE;
    }

}
