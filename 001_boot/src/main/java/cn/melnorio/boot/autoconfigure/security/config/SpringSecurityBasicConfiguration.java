/*
 * Configures Spring Security for form login, active only when wjee.security.basic.enabled is true
 * and the data source and security classes are present. The outer class builds the shared beans: a
 * user details service that reads users through the JdbcTemplate, a database-backed authentication
 * provider wrapping it, a session registry and a wrapper around the authentication manager. Three
 * nested adapters each add a filter chain, and the lowest @Order value is consulted first.
 * Actuator endpoints are checked first, then the eureka, config and configured ant paths, and last
 * the form chain, which matches every remaining request. Method-level @Secured, @RolesAllowed and
 * @PreAuthorize checks are switched on as well.
 */
package cn.melnorio.boot.autoconfigure.security.config;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.security.authentication.SpringAuthenticationManager;
import cn.melnorio.boot.autoconfigure.security.overrides.AjaxAccessDeniedHandler;
import cn.melnorio.boot.autoconfigure.security.overrides.AjaxLoginUrlAuthenticationEntryPoint;
import cn.melnorio.boot.autoconfigure.security.overrides.ProviderAuthenticationProvider;
import cn.melnorio.boot.autoconfigure.security.overrides.ProviderDefaultUserDetailsService;
import cn.melnorio.boot.autoconfigure.security.overrides.ProviderUserDetailsService;
import cn.melnorio.boot.autoconfigure.security.overrides.RandomFormLoginConfigurer;
import cn.melnorio.boot.commons.utils.CollectionUtils;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.Assert;

/**
 * 自定义安全配置
 */
@Configuration
@EnableConfigurationProperties(WJeeProperties.class)
@ConditionalOnClass({DataSource.class, AuthenticationManager.class, GlobalAuthenticationConfigurerAdapter.class})
@EnableGlobalMethodSecurity(securedEnabled = true, jsr250Enabled = true, prePostEnabled = true)
@ConditionalOnProperty(prefix = "wjee.security.basic", name = "enabled", havingValue = "true")
public class SpringSecurityBasicConfiguration {
    private static final Logger log = LoggerFactory.getLogger(SpringSecurityBasicConfiguration.class);

    private final WJeeProperties properties;
    // Handed to the provider bean, which builds its schema and user lookup on this data source and
    // template.
    private final DataSource dataSource;
    private final JdbcTemplate jdbcTemplate;

    /**
     * application.properties配置(spring.jersey.application-path=)
     */
    @Value("${spring.jersey.application-path:}")
    private String apiPath;

    public SpringSecurityBasicConfiguration(JdbcTemplate jdbcTemplate, WJeeProperties properties, DataSource dataSource) {
        this.jdbcTemplate = jdbcTemplate;
        this.properties = properties;
        this.dataSource = dataSource;
    }

    @PostConstruct
    public void postConstructLog() {
        log.debug("WJeeBoot::SpringSecurityBasicConfiguration Post Construct...");
    }

    @Bean
    public ProviderUserDetailsService getProviderUserDetailsService() {
        // The service reads users through jdbcTemplate and is injected both into the provider bean
        // and into the form chain's constructor.
        return new ProviderDefaultUserDetailsService(properties, jdbcTemplate);
    }

    @Bean
    public SpringAuthenticationManager springAuthenticationManager(AuthenticationManager manager, AuthenticationManagerBuilder builder) {
        // Receives the context's AuthenticationManager together with its builder and wraps both;
        // the form chain below also publishes its own manager through its overridden
        // authenticationManager() bean.
        return new SpringAuthenticationManager(manager, builder);
    }


    @Bean
    public SessionRegistry sessionRegistry() {
        // The form chain registers this same registry with its session management, and that is how
        // the one-session-per-user limit tracks each principal's sessions.
        return new SessionRegistryImpl();
    }

    /**
     * 配置自定义的认证提供者
     *
     * @return ProviderAuthenticationProvider
     */
    @Bean
    public ProviderAuthenticationProvider getListeningAuthenticationProvider(ProviderUserDetailsService providerUserDetailsService) {
        // Startup fails with this message when no user details service was supplied, so the
        // provider is never built without a way to look users up.
        Assert.notNull(providerUserDetailsService, "ListeningUserDetailsService实例缺失");

        // Schema creation, default-user seeding and the custom schema and data script locations
        // come from the wjee.security.basic properties, while the database dialect is fixed to
        // MYSQL whatever the data source is.
        WJeeProperties.Security.Basic basic = properties.getSecurity().getBasic();
        return new ProviderAuthenticationProvider()
                .withDataSource(dataSource, jdbcTemplate, "MYSQL")
                .withSchema(basic.isInitSchema())
                .withDefaultUser(basic.isWithDefaultUser())
                .customSchemaLocation(basic.getCustomSchemaLocation())
                .customDataLocation(basic.getCustomDataLocation())
                .setUserDetailsService(providerUserDetailsService);
    }


    /**
     * 基于Form表单的安全管理配置
     */
    @Configuration
    @Order(2147483632)
    @ConditionalOnClass(WebSecurityConfigurerAdapter.class)
    class ListeningWebSecurityFormConfiguration extends WebSecurityConfigurerAdapter {
        private final SessionRegistry sessionRegistry;
        private final ProviderUserDetailsService providerUserDetailsService;

        @Autowired
        public ListeningWebSecurityFormConfiguration(SessionRegistry sessionRegistry, ProviderUserDetailsService providerUserDetailsService) {
            this.sessionRegistry = sessionRegistry;
            this.providerUserDetailsService = providerUserDetailsService;
        }

        @Override
        protected void configure(AuthenticationManagerBuilder auth) {
            // Registers the database-backed provider, so form and HTTP Basic logins on this chain
            // are checked against the JDBC user store.
            auth.authenticationProvider(getListeningAuthenticationProvider(providerUserDetailsService));
        }

        /**
         * 配置不需要鉴权的URI
         */
        @Override
        public void configure(WebSecurity web) {
            // Ignored requests skip the filter chain entirely, so CORS preflight OPTIONS requests
            // on any path and the static folders pass with neither authentication nor CSRF checks;
            // each regex must match the whole path, so '/' covers only the root itself.
            web.ignoring().antMatchers(HttpMethod.OPTIONS, "/**").regexMatchers("/static/.*|/webjars/.*|/css/.*|/js/.*|/images/.*|/index.html|/");
        }

        /**
         * 配置安全属性
         */
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // Unauthenticated requests go to the AJAX-aware entry point for /login and denied ones
            // to /403, and the first matching authorize rule wins, so the permitAll patterns must
            // stay ahead of anyRequest().authenticated(). With apiPath '/api' the first pattern
            // becomes '/api(/login/.*|/logout|/commons/.*)' and admits '/api/login/x'; with the
            // empty default it equals the second pattern. maximumSessions(1) with
            // maxSessionsPreventsLogin(false) lets a new login succeed and expires the older
            // session, whose next request is sent to /logout. The secure remember-me cookie is
            // returned by browsers only over HTTPS.
            http
                    .exceptionHandling()
                    .authenticationEntryPoint(new AjaxLoginUrlAuthenticationEntryPoint("/login"))
                    .accessDeniedHandler(new AjaxAccessDeniedHandler("/403"))
                    .and()
                    .apply(new RandomFormLoginConfigurer<>())
                    .defaultSetting(true, "/")
                    .permitAll()
                    .and()
                    .rememberMe()
                    .useSecureCookie(true)
                    .rememberMeCookieName("rm-co")
                    .and()
                    .authorizeRequests()
                    .regexMatchers(apiPath + "(/login/.*|/logout|/commons/.*)")
                    .permitAll()
                    .regexMatchers("/login/.*|/logout|/commons/.*")
                    .permitAll()
                    .anyRequest()
                    .authenticated()
                    .and()
                    .sessionManagement()
                    .maximumSessions(1)
                    .maxSessionsPreventsLogin(false)
                    .sessionRegistry(sessionRegistry)
                    .expiredUrl("/logout")
                    .and()
                    .and()
                    .logout()
                    // GET too, as with CSRF off: the expired-session redirect (expiredUrl) comes by GET
                    .logoutRequestMatcher(new AntPathRequestMatcher("/logout"))
                    .deleteCookies("JSESSIONID", "SESSION")
                    .logoutSuccessUrl("/login")
                    .and()
                    .headers()
                    .frameOptions()
                    .sameOrigin()
                    .and()
                    .csrf()
                    // token in cookie XSRF-TOKEN, sent back as _csrf or X-XSRF-TOKEN by pages and AJAX
                    .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                    .and()
                    .headers()
                    .frameOptions()
                    .sameOrigin()
                    .and()
                    .httpBasic();
        }

        @Override
        @Bean
        protected AuthenticationManager authenticationManager() throws Exception {
            // Publishes this chain's manager, built from the JDBC provider registered above, as a
            // bean so it can be injected elsewhere.
            return super.authenticationManager();
        }
    }

    /**
     * 普通接口的BASIC安全管理配置
     */
    @Configuration
    @Order(2147483622)
    @ConditionalOnClass(WebSecurityConfigurerAdapter.class)
    class ListeningWebSecurityBasicConfiguration extends WebSecurityConfigurerAdapter {
        private final SecurityProperties securityProperties;

        @Autowired
        public ListeningWebSecurityBasicConfiguration(SecurityProperties securityProperties) {
            this.securityProperties = securityProperties;
        }

        @Override
        protected void configure(AuthenticationManagerBuilder auth) throws Exception {
            // Builds one in-memory user from the spring.security.user name, password and roles.
            // The password is BCrypt-hashed at startup, and the same encoder type is set so that a
            // plain submitted password is checked against that hash. This user passes the ADMIN
            // checks only if the configured roles include ADMIN.
            SecurityProperties.User securityUser = securityProperties.getUser();
            auth.inMemoryAuthentication()
                    .withUser(securityUser.getName())
                    .password(new BCryptPasswordEncoder().encode(securityUser.getPassword()))
                    .roles(securityUser.getRoles().toArray(new String[]{}))
                    .and()
                    .passwordEncoder(new BCryptPasswordEncoder());
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // requestMatchers() confines this chain to the eureka and config paths plus the ant
            // patterns taken from basicAuthAntPath. Any other request falls through to the form
            // chain, which has a higher order value, and matched requests need the ADMIN role over
            // HTTP Basic with no form login.
            String path = properties.getSecurity().getBasic().getBasicAuthAntPath();
            http
                    .requestMatchers()
                    .regexMatchers("/eureka/.*|/config/.*")
                    .antMatchers(CollectionUtils.tokenizeToArray(path))
                    .and()
                    .authorizeRequests()
                    .anyRequest()
                    .hasRole("ADMIN")
                    .and()
                    .httpBasic();
        }
    }


    /**
     * Endpoint的BASIC安全管理配置
     */
    @Configuration
    @Order(2147483612)
    @ConditionalOnClass({WebSecurityConfigurerAdapter.class, Endpoint.class})
    class ListeningWebSecurityEndPointsConfiguration extends ListeningWebSecurityBasicConfiguration {
        // Inherits the in-memory user set up by the parent class, so endpoints accept the same
        // HTTP Basic credentials.
        public ListeningWebSecurityEndPointsConfiguration(SecurityProperties securityProperties) {
            super(securityProperties);
        }

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // Scopes this chain to every actuator endpoint; its order value is the lowest of the
            // three, so endpoint requests are claimed here before the other chains see them.
            http
                    .requestMatchers()
                    .requestMatchers(EndpointRequest.toAnyEndpoint())
                    .and()
                    .authorizeRequests()
                    .anyRequest()
                    .hasRole("ADMIN")
                    .and()
                    .httpBasic();
        }
    }
}
