/*
 * Plugs the security/overrides classes into two hand-built Spring Security chains and checks them
 * against a MySQL database wjee_sec on localhost, created if absent. The chain with Order 1
 * matches only /login and authenticates HTTP Basic credentials through WJeeAuthenticationProvider
 * on the RBAC tables. The other chain covers every remaining URL and authenticates with
 * JWTTokenFilter, which reads a token from the Authorization header or a JSON body field. Both
 * chains answer refusals through JWTUnauthorizedEntryPoint, giving JSON with status 401. Rows in
 * the database persist between runs, so the login test resets the fail counter before and after
 * its checks.
 */
package cn.melnorio.boot.security;

import cn.melnorio.app.TestApp;
import cn.melnorio.boot.security.overrides.JWTTokenFilter;
import cn.melnorio.boot.security.overrides.JWTTokenProvider;
import cn.melnorio.boot.security.overrides.JWTUnauthorizedEntryPoint;
import cn.melnorio.boot.security.overrides.WJeeAuthenticationProvider;
import cn.melnorio.boot.security.overrides.WJeeUserDetailService;
import cn.melnorio.boot.security.overrides.WJeeUserDetailServiceImpl;
import cn.melnorio.boot.test.WJeeSpringBootTestContextBootstrapper;
import cn.melnorio.commons.domain.JwtUserClaim;
import cn.melnorio.commons.extra.lang.JacksonUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * security/overrides in a user's own Spring Security chains: username/password login on the RBAC tables (database
 * wjee_sec), and the JWT filter with its entry point.
 */
@SpringBootTest(classes = {TestApp.class, SecurityOverridesTest.Security.class, SecurityOverridesTest.Api.class})
@BootstrapWith(WJeeSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/wjee_sec?createDatabaseIfNotExist=true&${wjee.mysql.params:useSSL=false}")
@AutoConfigureMockMvc
class SecurityOverridesTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private JWTTokenProvider tokens;

    @EnableWebSecurity
    static class Security {
        /**
         * The login test expects an admin user with password wjee123 and two rbac authorities in
         * t_rbac_user, with setInitSchema(true) set.
         */
        @Bean
        WJeeAuthenticationProvider wjeeAuthenticationProvider(JdbcTemplate jdbcTemplate) {
            WJeeAuthenticationProvider provider = new WJeeAuthenticationProvider();
            provider.setUserDetailsService(new WJeeUserDetailServiceImpl(jdbcTemplate));
            provider.setJdbcTemplate(jdbcTemplate);
            provider.setInitSchema(true);
            return provider;
        }

        /**
         * Order 1 makes this chain win for /login, because the api chain has no matcher and would
         * otherwise match /login as well.
         */
        @Bean
        @Order(1)
        SecurityFilterChain login(HttpSecurity http, WJeeAuthenticationProvider provider) throws Exception {
            return http.antMatcher("/login").csrf().disable().authenticationProvider(provider)
                    .httpBasic().authenticationEntryPoint(new JWTUnauthorizedEntryPoint()).and()
                    .authorizeRequests().anyRequest().authenticated().and().build();
        }

        /**
         * The filter sits before UsernamePasswordAuthenticationFilter so a valid token has already
         * set the Authentication by the time authorisation runs.
         */
        @Bean
        SecurityFilterChain api(HttpSecurity http, JWTTokenProvider tokens) throws Exception {
            return http.csrf().disable()
                    .exceptionHandling().authenticationEntryPoint(new JWTUnauthorizedEntryPoint()).and()
                    .addFilterBefore(new JWTTokenFilter(tokens, true, "wjee-test"), UsernamePasswordAuthenticationFilter.class)
                    .authorizeRequests().anyRequest().authenticated().and().build();
        }
    }

    @RestController
    static class Api {
        /**
         * One handler serves both chains: /login shows the RBAC login result and /me shows the JWT
         * result.
         */
        @RequestMapping({"/login", "/me"})
        String me(Authentication authentication, @RequestBody(required = false) String body) {
            // A TreeSet sorts the authorities so the string is stable, e.g. admin[rbac:user:edit,
            // rbac:user:list]. Any body is appended to show it was still readable after the filter
            // took the token from it.
            return authentication.getName() + new TreeSet<>(authentication.getAuthorities().stream().map(String::valueOf)
                    .collect(Collectors.toList())) + (body == null ? "" : body);
        }
    }

    @Test
    void jwtFilterAuthenticatesATokenFromHeaderOrJsonBody() throws Exception {
        JwtUserClaim claim = new JwtUserClaim();
        claim.setUserId("u1");
        // The GrantedAuthority extension claim becomes the single authority rbac:user:list.
        claim.getExtClaimMap().put("GrantedAuthority", "rbac:user:list");
        String token = tokens.createToken(claim);
        assertEquals("u1[rbac:user:list]", send(get("/me").header("Authorization", "Bearer " + token)));
        String body = "{\"Authorization\":\"" + token + "\",\"a\":1}";
        // The echoed body still contains Authorization, which shows the filter read the token
        // without consuming the request body.
        assertEquals("u1[rbac:user:list]" + body, send(post("/me").contentType(MediaType.APPLICATION_JSON).content(body)));
        // With no token at all, the entry point answers with status 401 in its JSON.
        assertEquals(401, JacksonUtils.fromJson(send(get("/me"))).get("status").asInt());
    }

    @Test
    void loginOnTheRbacTablesLocksAfterTooManyFailures() throws Exception {
        // fail_count persists in the database, so it is reset first to keep earlier runs from
        // leaving admin locked.
        jdbcTemplate.update("UPDATE t_rbac_user SET fail_count = 0 WHERE username = ?", "admin");
        assertEquals("admin[rbac:user:edit, rbac:user:list]", send(login("admin", "wjee123")));
        // Four wrong passwords each yield the message timeout; afterwards even the right password
        // is refused and fail_count reads 4.
        for (int i = 0; i < 4; i++) {
            assertEquals("timeout", JacksonUtils.fromJson(send(login("admin", "wrong"))).get("message").asText());
        }
        assertTrue(send(login("admin", "wjee123")).contains("\"status\":401"));
        assertEquals(4, jdbcTemplate.queryForObject("SELECT fail_count FROM t_rbac_user WHERE username = ?", Integer.class, "admin"));
        // Reset again so a later run, or the next test, starts unlocked.
        jdbcTemplate.update("UPDATE t_rbac_user SET fail_count = 0 WHERE username = ?", "admin");

        // This constructor takes admin as a second argument and, for user admin, yields only
        // ROLE_RBAC instead of the table's permissions.
        assertEquals("[ROLE_RBAC]", new WJeeUserDetailService(jdbcTemplate, "admin").loadUserByUsername("admin").getAuthorities().toString());
        // REPLACE keeps the test re-runnable with id 2. with_expire is 1 and expire_time is one
        // hour ahead (3600_000 ms), so the account must count as not yet expired.
        jdbcTemplate.update("REPLACE INTO t_rbac_user (id, username, password, with_expire, expire_time) VALUES (?, ?, ?, ?, ?)",
                2, "temp", "", 1, new Timestamp(System.currentTimeMillis() + 3600_000));
        assertTrue(new WJeeUserDetailServiceImpl(jdbcTemplate).loadUserByUsername("temp").isAccountNonExpired());
    }

    private static MockHttpServletRequestBuilder login(String username, String password) {
        // Basic credentials are username:password in UTF-8, Base64 encoded, e.g. admin:wjee123.
        String basic = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return get("/login").header("Authorization", "Basic " + basic);
    }

    private String send(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }
}
