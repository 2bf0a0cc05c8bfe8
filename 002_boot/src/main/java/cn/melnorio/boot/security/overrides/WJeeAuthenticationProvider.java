/*
 * Extends DaoAuthenticationProvider with BCrypt password checks, an optional RBAC table setup from
 * classpath SQL scripts, and failed-login counting in the database. After a successful lookup,
 * each authenticate call updates the user's row: last_login_time is refreshed, and fail_count is
 * reset on success or raised by one on failure, while the count is at or below the lock limit. A
 * background task clears fail_count on locked rows once the lock period has passed since their
 * last update. jdbcTemplate must be set before Spring's init hook runs, since the setup, the
 * schedule and each login use it.
 */
package cn.melnorio.boot.security.overrides;

import cn.melnorio.boot.WJeeBootVar;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.util.Assert;

public class WJeeAuthenticationProvider extends DaoAuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(WJeeAuthenticationProvider.class);
    /**
     * Static, so every instance shares one thread, and each instance adds its own reset task to it
     * on initialization.
     */
    private static final ScheduledExecutorService LOGIN_FAIL_RESET_POOL = Executors.newScheduledThreadPool(1);
    private static final String DEFAULT_SCHEMA_TABLE = "META-INF/security/security_custom_schema.sql";
    private static final String DEFAULT_SCHEMA_DATA = "META-INF/security/security_custom_data.sql";

    private JdbcTemplate jdbcTemplate;
    /**
     * Must be set before initialization to have any effect; the scripts run only once, at init.
     */
    private boolean initSchema = false;
    /**
     * The default of 3 equals the fixed threshold in SecurityUserDetails.isAccountNonLocked, which
     * decides whether the account is treated as locked.
     */
    private Integer maxFailTimesToLock = 3;

    public WJeeAuthenticationProvider() {
        // Stored passwords must therefore be BCrypt hashes.
        setPasswordEncoder(new BCryptPasswordEncoder());
    }

    @Override
    protected void doAfterPropertiesSet() {
        // Runs from DaoAuthenticationProvider's afterPropertiesSet, after the user details service
        // must already be present.
        Assert.notNull(this.getUserDetailsService(), "A UserDetailsService must be set");
        initRbacSqlSchema();
        initFailCountResetSchedule();
    }

    private void initRbacSqlSchema() {
        if (!initSchema) {
            return;
        }
        ResourceDatabasePopulator resourceDatabasePopulator = new ResourceDatabasePopulator();
        resourceDatabasePopulator.setScripts(
                new ClassPathResource(DEFAULT_SCHEMA_TABLE),
                new ClassPathResource(DEFAULT_SCHEMA_DATA)
        );
        // A failing statement, such as creating a table that already exists on restart, is logged
        // and skipped instead of stopping startup.
        resourceDatabasePopulator.setContinueOnError(true);
        resourceDatabasePopulator.setSqlScriptEncoding("utf-8");
        DataSourceInitializer dataSourceInitializer = new DataSourceInitializer();
        dataSourceInitializer.setDatabasePopulator(resourceDatabasePopulator);
        dataSourceInitializer.setDataSource(Objects.requireNonNull(jdbcTemplate.getDataSource()));
        // Called by hand because the initializer is not a Spring-managed bean, so the scripts run
        // right away.
        dataSourceInitializer.afterPropertiesSet();
    }

    private void initFailCountResetSchedule() {
        // First run after 120 s, then every 30 s. With a limit of 3 and a 30-minute lock, a row
        // with fail_count 4 last updated 31 minutes ago is reset to 0. DATE_ADD with INTERVAL is
        // MySQL syntax.
        LOGIN_FAIL_RESET_POOL.scheduleAtFixedRate(() -> {
            try {
                StringBuilder buffer = new StringBuilder();
                buffer.append("UPDATE t_rbac_user ");
                buffer.append("SET updated_time = CURRENT_TIMESTAMP, fail_count = 0 ");
                buffer.append(" WHERE fail_count > ").append(maxFailTimesToLock);
                buffer.append(" AND updated_time <= DATE_ADD(CURRENT_TIMESTAMP, INTERVAL - ").append(WJeeBootVar.Security.ACCOUNT_LOCK_MINUTE).append(" MINUTE) ");
                jdbcTemplate.update(buffer.toString());
            } catch (Exception e) {
                log.error("spring security reset user login fail count fail", e);
            }
        }, 120L, 30L, TimeUnit.SECONDS);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Authentication authResult = null;
        try {
            // A rejected login throws from here; the finally block still records the attempt, and
            // then the exception propagates with authResult left null.
            authResult = super.authenticate(authentication);
        } finally {
            try {
                // A null result, whether from an exception or a provider returning nothing, counts
                // as a failure.
                boolean isSuccess = authResult != null && authResult.isAuthenticated();
                StringBuilder buffer = new StringBuilder();
                buffer.append("UPDATE t_rbac_user ");
                buffer.append("SET last_login_time = CURRENT_TIMESTAMP, updated_time = CURRENT_TIMESTAMP,");
                buffer.append(" fail_count = ").append(isSuccess ? "0" : "fail_count + 1");
                // Rows above the limit are no longer touched, so updated_time keeps the moment of
                // locking and the reset timer runs from there. With limit 3, failures move the
                // count 0→1→2→3→4 and then stop. An unknown username matches no row.
                buffer.append(" WHERE username = ? and fail_count <= " + this.maxFailTimesToLock);
                jdbcTemplate.update(buffer.toString(), authentication.getName());
            } catch (DataAccessException e) {
                log.error("spring security record and reset user login fail count fail", e);
            }
        }

        return authResult;
    }

    public void setJdbcTemplate(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setInitSchema(final boolean initSchema) {
        this.initSchema = initSchema;
    }

    public void setMaxFailTimesToLock(final Integer maxFailTimesToLock) {
        this.maxFailTimesToLock = maxFailTimesToLock;
    }
}
