/*
 * Authenticates users through DaoAuthenticationProvider with BCrypt, and records every attempt in
 * t_rbac_user by resetting or incrementing fail_count. On startup it can run the bundled RBAC
 * schema and data scripts. It also schedules a periodic SQL job that clears fail_count on locked
 * accounts once the lock period has passed. jdbcTemplate and the UserDetailsService must be set
 * before doAfterPropertiesSet runs, and destroy cancels the scheduled job.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import cn.melnorio.boot.autoconfigure.WJeeConstants;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.util.Assert;

public class WJeeAuthenticationProvider extends DaoAuthenticationProvider implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(WJeeAuthenticationProvider.class);

    /**
     * A single thread shared by all instances; each instance adds its own reset task to it and
     * cancels it at destroy.
     */
    private static final ScheduledExecutorService LOGIN_FAIL_RESET_POOL = Executors.newScheduledThreadPool(1);

    /**
     * Both scripts are loaded from the classpath and run in this order: tables first, then data.
     */
    private static final String DEFAULT_SCHEMA_TABLE = "META-INF/security/security_custom_schema.sql";
    private static final String DEFAULT_SCHEMA_DATA = "META-INF/security/security_custom_data.sql";

    private JdbcTemplate jdbcTemplate;

    private ScheduledFuture<?> failCountResetTask;

    private boolean initSchema = false;
    /**
     * Attempts are counted up to this value, and an account whose count goes above it is left for
     * the scheduled reset.
     */
    private Integer maxFailTimesToLock = 3;

    public WJeeAuthenticationProvider() {
        setPasswordEncoder(new BCryptPasswordEncoder());
    }

    @Override
    protected void doAfterPropertiesSet() {
        // The check fails early if no UserDetailsService was set, before any schema work or
        // scheduling happens.
        Assert.notNull(getUserDetailsService(), "A UserDetailsService must be set");

        initRbacSqlSchema();
        initFailCountResetSchedule();
    }

    private void initRbacSqlSchema() {
        if (!initSchema) {
            return;
        }

        ResourceDatabasePopulator resourceDatabasePopulator = new ResourceDatabasePopulator();
        resourceDatabasePopulator.setScripts(new Resource[]{new ClassPathResource(DEFAULT_SCHEMA_TABLE), new ClassPathResource(DEFAULT_SCHEMA_DATA)});
        // Script errors such as tables that already exist are skipped, so restarting against an
        // initialised database does not stop startup.
        resourceDatabasePopulator.setContinueOnError(true);
        resourceDatabasePopulator.setSqlScriptEncoding("utf-8");

        DataSourceInitializer dataSourceInitializer = new DataSourceInitializer();
        dataSourceInitializer.setDatabasePopulator(resourceDatabasePopulator);
        dataSourceInitializer.setDataSource(Objects.requireNonNull(jdbcTemplate.getDataSource()));
        // Calling afterPropertiesSet directly runs the scripts right away instead of waiting for a
        // container lifecycle.
        dataSourceInitializer.afterPropertiesSet();
    }

    private void initFailCountResetSchedule() {
        // The first run happens 120 seconds after startup, and the job then repeats every 30
        // seconds on the shared single thread.
        failCountResetTask = LOGIN_FAIL_RESET_POOL.scheduleAtFixedRate(() -> {
            try {
                StringBuilder buffer = new StringBuilder();
                buffer.append("UPDATE t_rbac_user ");
                buffer.append("SET updated_time = CURRENT_TIMESTAMP, fail_count = 0 ");
                // Only rows above the threshold are reset, and only if updated_time is older than
                // ACCOUNT_LOCK_MINUTE minutes. DATE_ADD with INTERVAL is MySQL syntax.
                buffer.append(" WHERE fail_count > ").append(maxFailTimesToLock);

                buffer.append(" AND updated_time <= DATE_ADD(CURRENT_TIMESTAMP, INTERVAL - ")
                        .append(WJeeConstants.Security.ACCOUNT_LOCK_MINUTE).append(" MINUTE) ");
                jdbcTemplate.update(buffer.toString());
            } catch (Exception e) {
                // Errors are logged and swallowed, because an exception escaping the task would
                // stop all later runs of scheduleAtFixedRate.
                log.error("spring security reset user login fail count fail", e);
            }
        }, 120, 30, TimeUnit.SECONDS);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Authentication authResult = null;
        try {
            // The update in finally runs whether super.authenticate succeeds or throws. A thrown
            // AuthenticationException still propagates after the failure is recorded.
            authResult = super.authenticate(authentication);
        } finally {
            try {
                boolean isSuccess = (authResult != null && authResult.isAuthenticated());
                StringBuilder buffer = new StringBuilder();
                buffer.append("UPDATE t_rbac_user ");
                buffer.append("SET last_login_time = CURRENT_TIMESTAMP, updated_time = CURRENT_TIMESTAMP,");
                buffer.append(" fail_count = ").append(isSuccess ? "0" : "fail_count + 1");
                // The guard stops updates once the count passes the threshold. With a maximum of
                // 3, a fourth failure takes fail_count from 3 to 4, and later attempts, even
                // successful ones, no longer change the row. This freezes updated_time, so the
                // scheduled reset measures the lock period from the locking failure.
                buffer.append(" WHERE username = ? and fail_count <= " + maxFailTimesToLock);

                jdbcTemplate.update(buffer.toString(), authentication.getName());
            } catch (DataAccessException e) {
                log.error("spring security record and reset user login fail count fail", e);
            }
        }
        return authResult;
    }

    @Override
    public void destroy() {
        if (failCountResetTask != null) {
            // cancel(false) lets a reset that is already running finish. The shared pool itself
            // keeps running for other instances.
            failCountResetTask.cancel(false);
        }
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setInitSchema(boolean initSchema) {
        this.initSchema = initSchema;
    }

    public void setMaxFailTimesToLock(Integer maxFailTimesToLock) {
        this.maxFailTimesToLock = maxFailTimesToLock;
    }
}
