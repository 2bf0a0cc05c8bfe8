/*
 * Extends Spring's DAO authentication provider with fluent setup methods and optional classpath
 * SQL scripts that create the security tables and seed users on MySQL. After a login succeeds or
 * fails with bad credentials, it also updates the user's last login time and failure counter. The
 * builder methods fill fields that doAfterPropertiesSet reads, so they must be called before the
 * bean's afterPropertiesSet runs. The JdbcTemplate given to withDataSource is the one authenticate
 * uses for the login bookkeeping.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.Assert;

/**
 * {@link ProviderAuthenticationProvider}负责初始化表结构、用户数据
 */
public class ProviderAuthenticationProvider extends DaoAuthenticationProvider {
    private final static Logger log = LoggerFactory.getLogger(ProviderAuthenticationProvider.class);

    private final static String DEFAULT_SCHEMA_LOCATION = "META-INF/security/security_custom_schema.sql";
    private final static String DEFAULT_SCHEMA_DATA = "META-INF/security/security_custom_data.sql";

    /**
     * Classpath paths of the schema and seed scripts; the custom* methods replace them only with
     * non-blank values.
     */
    private String initSchemaLocation = DEFAULT_SCHEMA_LOCATION;
    private String initDataLocation = DEFAULT_SCHEMA_DATA;

    /**
     * Reused list that getDataSourceInit clears and rebuilds on each call, so a second call does
     * not add the same scripts twice.
     */
    private List<Resource> initScripts = new ArrayList<>();

    //默认只做了MYSQL数据库的支持
    private String dataSourcePlatform = "mysql";
    /**
     * Both stay null until withDataSource is called; the schema setup reads dataSource and the
     * login bookkeeping reads jdbcTemplate.
     */
    private DataSource dataSource;
    private JdbcTemplate jdbcTemplate;

    /**
     * Both flags default to false, so without withSchema(true) or withDefaultUser(true) no script
     * runs even on MySQL.
     */
    private boolean withSchema = false;
    private boolean withDefaultUser = false;

    /**
     * Convenience overload that pairs the service with a new BCryptPasswordEncoder, so stored
     * passwords must be BCrypt hashes for the check to pass.
     */
    public ProviderAuthenticationProvider setUserDetailsService(ProviderUserDetailsService userDetailsService) {
        this.setUserDetailsService(userDetailsService, new BCryptPasswordEncoder());
        return this;
    }

    public ProviderAuthenticationProvider setUserDetailsService(ProviderUserDetailsService userDetailsService, PasswordEncoder passwordEncoder) {
        super.setUserDetailsService(userDetailsService);
        super.setPasswordEncoder(passwordEncoder);
        return this;
    }

    /**
     * Only the platform name is asserted non-null; a null platform throws IllegalArgumentException
     * before any field changes.
     */
    public ProviderAuthenticationProvider withDataSource(DataSource dataSource, JdbcTemplate jdbcTemplate, String datasourcePlatform) {
        Assert.notNull(datasourcePlatform, "DataSource Platform is Needed");
        this.dataSource = dataSource;
        this.jdbcTemplate = jdbcTemplate;
        this.dataSourcePlatform = datasourcePlatform;
        return this;
    }

    public ProviderAuthenticationProvider withSchema(boolean withSchema) {
        this.withSchema = withSchema;
        return this;
    }

    public ProviderAuthenticationProvider withDefaultUser(boolean withDefaultUser) {
        this.withDefaultUser = withDefaultUser;
        return this;
    }

    public ProviderAuthenticationProvider customSchemaLocation(String customSchemaLocation) {
        if (StringUtils.isNotBlank(customSchemaLocation)) {
            this.initSchemaLocation = customSchemaLocation;
        }
        return this;
    }

    public ProviderAuthenticationProvider customDataLocation(String customDataLocation) {
        if (StringUtils.isNotBlank(customDataLocation)) {
            this.initDataLocation = customDataLocation;
        }
        return this;
    }

    @Override
    protected void doAfterPropertiesSet() {
        // Keeps the check from DaoAuthenticationProvider's own doAfterPropertiesSet, which this
        // override replaces.
        Assert.notNull(getUserDetailsService(), "A UserDetailsService must be set");
        // The comparison ignores case, so "MySQL" and "MYSQL" both trigger the scripts; any other
        // platform only logs a notice.
        if (StringUtils.equalsIgnoreCase("mysql",dataSourcePlatform)) {
            // afterPropertiesSet on the initializer runs the populator against the data source at
            // once, during this provider's own startup.
            this.getDataSourceInit().afterPropertiesSet();
        } else {
            log.info("Init Schema And Data Only Support MYSQL Now, Other Platform Please Execute Manually");
        }
    }

    private DataSourceInitializer getDataSourceInit() {
        initScripts.clear();
        if (withSchema) {
            // Scripts run in list order, so the schema script, when enabled, runs before the data
            // script.
            initScripts.add(new ClassPathResource(initSchemaLocation));
        }
        if (withDefaultUser) {
            initScripts.add(new ClassPathResource(initDataLocation));
        }
        ResourceDatabasePopulator resourceDatabasePopulator = new ResourceDatabasePopulator();
        resourceDatabasePopulator.setScripts(initScripts.toArray(new Resource[initScripts.size()]));
        // With continueOnError, a failing statement, such as creating a table that already exists,
        // is logged and skipped instead of aborting startup.
        resourceDatabasePopulator.setContinueOnError(true);
        resourceDatabasePopulator.setSqlScriptEncoding("utf-8");
        DataSourceInitializer dataSourceInitializer = new DataSourceInitializer();
        dataSourceInitializer.setDatabasePopulator(resourceDatabasePopulator);
        dataSourceInitializer.setDataSource(dataSource);
        return dataSourceInitializer;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        try {
            Authentication authResult = super.authenticate(authentication);
            logAccountOperation(authentication.getName(), true);
            return authResult;
        } catch (BadCredentialsException ex) {
            logAccountOperation(authentication.getName(), false);
            throw ex;
        }
    }

    /**
     * Runs one UPDATE on t_rbac_user keyed by username. Both outcomes stamp last_login_time;
     * success resets fail_count and failure adds one. For example, a user at fail_count 2 who
     * enters a wrong password moves to 3, and a correct password next time resets it to 0.
     */
    private void logAccountOperation(String username, boolean isAuthSuccess) {
        // 登录成功/失败后需要更新数据库user表
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append("UPDATE t_rbac_user ");
            buffer.append("SET last_login_time = CURRENT_TIMESTAMP,");
            buffer.append(" fail_count = ").append(isAuthSuccess ? "0" : "fail_count + 1");
            buffer.append(" WHERE username = ? ");
            jdbcTemplate.update(buffer.toString(), new Object[]{username});
        } catch (Exception e) {
            // Any exception from the update is logged and swallowed, so the outcome that
            // authenticate returns or throws is unaffected.
            log.error("spring security record and reset user login fail count fail", e);
        }
    }
}
