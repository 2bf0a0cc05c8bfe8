/*
 * Adjusts MyBatis-Plus before it starts. The properties customizer adds a fixed classpath pattern
 * for mapper XML to the configured mapper locations and turns off the startup banner. The
 * configuration customizer sets the log prefix and SLF4J logging, a default fetch size and
 * statement timeout, and the JDBC type used for null parameters. getOrder puts this customizer
 * ahead of lower-precedence ordered ones.
 */
package cn.melnorio.boot.autoconfigure.mybatis.mbp;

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
 * MybatisPlus自定义
 */
public class MbpConfigCustomizer implements Ordered, MybatisPlusPropertiesCustomizer, ConfigurationCustomizer {

    protected final String scanPackages;
    protected final MybatisPlusProperties mybatisPlusProperties;

    /**
     * MybatisPlusPropertiesCustomizer构造函数
     *
     * @param mybatisPlusProperties mybatisPlus属性
     * @param scanPackage           包扫描
     */
    public MbpConfigCustomizer(MybatisPlusProperties mybatisPlusProperties, String scanPackage) {
        this.scanPackages = scanPackage;
        this.mybatisPlusProperties = mybatisPlusProperties;
    }

    /**
     * mybatisPlus属性自定义配置(底层实现不是Properties而是MapperLocations)
     *
     * @param properties MybatisPlusProperties属性
     */
    @Override
    public void customize(MybatisPlusProperties properties) {
        // This works on the properties object passed to the constructor, not on the method
        // argument.
        String[] mapperLocations = mybatisPlusProperties.getMapperLocations();
        String[] convertMapperLocations = convertMapperLocation(mapperLocations);
        mybatisPlusProperties.setMapperLocations(convertMapperLocations);

        // 关闭mybatis-plus水印banner输出
        mybatisPlusProperties.getGlobalConfig().setBanner(false);
    }

    @Override
    public void customize(MybatisConfiguration configuration) {
        configuration.setLogPrefix("wjee.mybatis.");
        configuration.setLogImpl(Slf4jImpl.class);
        // Drivers fetch up to 200 rows per round trip unless a statement sets its own size.
        configuration.setDefaultFetchSize(200);
        // MyBatis counts this timeout in seconds, so statements without their own timeout stop
        // after 15.
        configuration.setDefaultStatementTimeout(15);
        // Null parameters that have no declared jdbcType are bound as JDBC NULL.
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
