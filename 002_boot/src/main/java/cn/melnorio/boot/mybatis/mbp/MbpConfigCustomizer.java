/*
 * Adjusts MyBatis-Plus before it builds its session factory. The properties hook widens the mapper
 * locations and turns off the banner, and the configuration hook sets logging, fetch size, timeout
 * and null handling. Highest precedence puts it ahead of other ordered customizers.
 */
package cn.melnorio.boot.mybatis.mbp;

import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusPropertiesCustomizer;
import com.baomidou.mybatisplus.core.MybatisConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.ibatis.logging.slf4j.Slf4jImpl;
import org.apache.ibatis.type.JdbcType;
import org.springframework.core.Ordered;

/**
 * MyBatis-Plus 属性及 Configuration 的定制
 */
public class MbpConfigCustomizer implements Ordered, MybatisPlusPropertiesCustomizer, ConfigurationCustomizer {

    protected final String scanPackages;
    protected final MybatisPlusProperties mybatisPlusProperties;

    public MbpConfigCustomizer(MybatisPlusProperties mybatisPlusProperties, String scanPackage) {
        this.scanPackages = scanPackage;
        this.mybatisPlusProperties = mybatisPlusProperties;
    }

    @Override
    public void customize(MybatisPlusProperties properties) {
        // Works on the properties object given to the constructor, not on the method argument.
        String[] mapperLocations = mybatisPlusProperties.getMapperLocations();
        String[] convertMapperLocations = convertMapperLocation(mapperLocations);
        mybatisPlusProperties.setMapperLocations(convertMapperLocations);

        mybatisPlusProperties.getGlobalConfig().setBanner(false);
    }

    @Override
    public void customize(MybatisConfiguration configuration) {
        configuration.setLogPrefix("wjee.mybatis.");
        configuration.setLogImpl(Slf4jImpl.class);
        // Gives the driver a hint of 200 rows per fetch round trip.
        configuration.setDefaultFetchSize(200);
        //这里控制查询超时15s，若查询时间太长会抛出异常
        configuration.setDefaultStatementTimeout(15);
        // Null parameters without an explicit jdbcType bind as JDBC NULL.
        configuration.setJdbcTypeForNull(JdbcType.NULL);
    }

    private String[] convertMapperLocation(String[] mapperLocations) {
        Set<String> customMapperLocationSet = new HashSet<>();

        if (mapperLocations != null) {
            customMapperLocationSet.addAll(Arrays.asList(mapperLocations));
        }

        customMapperLocationSet.add("classpath*:mybatis/**/*Mapper.xml");

        return customMapperLocationSet.toArray(new String[0]);
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
