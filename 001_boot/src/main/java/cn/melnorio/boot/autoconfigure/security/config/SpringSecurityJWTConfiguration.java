/*
 * Configures a stateless, token-based Spring Security chain, active only when
 * wjee.security.jwt.enabled is true and the JWT library is on the classpath. The outer class
 * supplies a token provider, which an application-defined bean of that type replaces, and an entry
 * point for unauthenticated requests. The nested adapter wires both into the chain and applies
 * JWTTokenConfigurer, so requests are authenticated from the token instead of from a server
 * session.
 */
package cn.melnorio.boot.autoconfigure.security.config;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.security.overrides.JWTTokenConfigurer;
import cn.melnorio.boot.autoconfigure.security.overrides.JWTTokenProvider;
import cn.melnorio.boot.autoconfigure.security.overrides.JWTUnauthorizedEntryPoint;

import io.jsonwebtoken.Jwts;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;

@Configuration
@ConditionalOnClass({AuthenticationManager.class, GlobalAuthenticationConfigurerAdapter.class, Jwts.class})
@EnableConfigurationProperties(WJeeProperties.class)
@ConditionalOnProperty(prefix = "wjee.security.jwt", name = "enabled", havingValue = "true")
public class SpringSecurityJWTConfiguration {
    private static final Logger log = LoggerFactory.getLogger(SpringSecurityJWTConfiguration.class);


    /**
     * application.properties配置(spring.jersey.application-path=)
     */
    @Value("${spring.jersey.application-path:}")
    private String apiPath;

    @PostConstruct
    public void postConstructLog() {
        log.debug("WJeeBoot::SpringSecurityJWTConfiguration Post Construct...");
    }

    @Bean
    @ConditionalOnMissingBean(JWTTokenProvider.class)
    public JWTTokenProvider getJWTTokenProvider() {
        return new JWTTokenProvider();
    }

    @Bean
    public JWTUnauthorizedEntryPoint getJWTUnauthorizedEntryPoint() {
        // The chain below uses this entry point to answer requests that reach a protected path
        // without valid authentication.
        return new JWTUnauthorizedEntryPoint();
    }

    @Configuration
    @ConditionalOnClass(WebSecurityConfigurerAdapter.class)
    class ListeningJWTConfiguration extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // No HTTP session is created or read, so every request has to carry its own token.
            // Authorization rules are checked in order and the first match wins. Login, logout,
            // commons and the swagger UI configuration are open, while management, eureka and
            // config need an authority exactly 'ADMIN', because hasAuthority adds no ROLE_ prefix.
            // Every other request must be authenticated, and with frame options disabled the pages
            // can be embedded from any origin.
            http
                    // 禁用CSRF
                    .csrf().disable()
                    // 允许页面被嵌入frame
                    .headers()
                    .frameOptions()
                    .disable()
                    .and()
                    .exceptionHandling()
                    .authenticationEntryPoint(getJWTUnauthorizedEntryPoint())
                    .and()
                    .logout()
                    .deleteCookies("JSESSIONID", "SESSION")
                    .and()
                    .rememberMe()
                    .and()
                    .csrf().disable()
                    // 禁用 session
                    .sessionManagement()
                    .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                    .and()
                    .authorizeRequests()
                    // 允许匿名用户访问
                    .regexMatchers("/login/.*|/logout|/commons/.*").permitAll()
                    .antMatchers("/swagger-resources/configuration/ui").permitAll()
                    .antMatchers("/management/**").hasAuthority("ADMIN")
                    .antMatchers("/eureka/**").hasAuthority("ADMIN")
                    .antMatchers("/config/**").hasAuthority("ADMIN")
                    .anyRequest()
                    .authenticated()
                    .and()
                    .apply(new JWTTokenConfigurer(getJWTTokenProvider()));
        }
    }
}
