/*
 * A test application that enables the library with the local Hazelcast customizer and supplies
 * what the extend tests use. That covers an open HTTP Basic chain with one in-memory user, a
 * PropertyAccess over the Spring Environment, a Thymeleaf element processor, an aspect, an async
 * service, a DTO with the Jackson format annotations and a BaseController subclass. ShopController
 * receives the requests: /items validates an Item and answers with success or fail, /audited is
 * wrapped by AuditAspect, and /tags and /hello return view names.
 */
package cn.melnorio.boot.extend;

import cn.melnorio.boot.autoconfigure.annotation.EnableWJeeBoot;
import cn.melnorio.boot.autoconfigure.annotation.JacksonDecimalFormat;
import cn.melnorio.boot.autoconfigure.annotation.JacksonNullListToStringFormat;
import cn.melnorio.boot.cache.LocalHazelcastMember;
import cn.melnorio.boot.autoconfigure.security.overrides.SecurityUserDetails;
import cn.melnorio.boot.autoconfigure.template.thymeleaf.dialect.ThymeleafProcessorTemplate;
import cn.melnorio.boot.support.AbstractAspect;
import cn.melnorio.boot.support.AbstractService;
import cn.melnorio.boot.support.BaseController;
import cn.melnorio.boot.support.PropertyAccess;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.validation.constraints.NotBlank;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.IElementTagStructureHandler;

/**
 * A user application on the library: pages with its FreeMarker tags and Thymeleaf dialect, a
 * controller, service and aspect on its base classes, a DTO with its Jackson formats.
 */
@SpringBootApplication
@Import(LocalHazelcastMember.class)
@EnableWJeeBoot
public class ExtendApp {

    @Bean
    SecurityFilterChain chain(HttpSecurity http) throws Exception {
        // Every request is permitted, so pages also render for anonymous users. Basic still
        // authenticates when an Authorization header is sent, and with CSRF off JSON POSTs need no
        // token.
        return http.authorizeRequests().anyRequest().permitAll().and().httpBasic().and().csrf().disable().build();
    }

    @Bean
    UserDetailsService users() {
        // Only alice resolves; any other name throws UsernameNotFoundException, so its Basic login
        // fails.
        return name -> {
            if (!"alice".equals(name)) {
                throw new UsernameNotFoundException(name);
            }
            SecurityUserDetails user = new SecurityUserDetails();
            user.setUsername("alice");
            // {noop} marks a plain-text password, so the credentials alice:pw match.
            user.setPassword("{noop}pw");
            // The ampersand lets the tag test check escaping, expecting "Alice &amp; Bob".
            user.setRealName("Alice & Bob");
            user.setEnabled(true);
            user.setWithExpire(0);
            user.setAuthorities(List.of(new SimpleGrantedAuthority("user:add"), new SimpleGrantedAuthority("user:view")));
            return user;
        };
    }

    @Bean
    PropertyAccess propertyAccess(Environment environment) {
        // A method reference adapts Environment.getProperty, so lookups read the application's own
        // configuration.
        return environment::getProperty;
    }

    /** {@code <wjee:shout>text</wjee:shout>} gives the text in upper case. */
    @Bean
    ThymeleafProcessorTemplate shoutProcessor() {
        // Registers element shout under prefix wjee. It replaces the whole element with its text
        // attribute upper-cased, and false keeps Thymeleaf from processing that replacement
        // further.
        return new ThymeleafProcessorTemplate("wjee", "shout") {
            @Override
            protected void doProcess(ITemplateContext context, IProcessableElementTag tag, IElementTagStructureHandler handler) {
                handler.replaceWith(tag.getAttributeValue("text").toUpperCase(), false);
            }
        };
    }

    /**
     * Runtime retention lets the aspect read value() while the method is being called.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Audited {
        String value();
    }

    /** Prefixes the result of an @Audited method with its mark and the request URI. */
    @Aspect
    @org.springframework.stereotype.Component
    static class AuditAspect extends AbstractAspect {
        @Around("@annotation(cn.melnorio.boot.extend.ExtendApp.Audited)")
        public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
            Audited audited = getAspectAnnotation(joinPoint, Audited.class);
            // For /audited this joins "seen", "/audited" and the handler's "body" into "seen
            // /audited body".
            return audited.value() + " " + request.getRequestURI() + " " + joinPoint.proceed();
        }
    }

    @Service
    static class ItemService extends AbstractService {
        CompletableFuture<String> runElsewhere() {
            CompletableFuture<String> thread = new CompletableFuture<>();
            // Completes the future with the name of the thread that ran the task, so the caller
            // can see which executor async used.
            async(() -> thread.complete(Thread.currentThread().getName()));
            return thread;
        }
    }

    public static class Item {
        @NotBlank
        public String name;
        @JacksonDecimalFormat
        public BigDecimal price;
        @JacksonDecimalFormat(pattern = "0.0")
        public BigDecimal total;
        @JacksonNullListToStringFormat(emptyValue = "none", nonEmptyValue = "some")
        public List<String> tags;
    }

    @Controller
    static class ShopController extends BaseController {
        @GetMapping("/tags")
        public String tags() {
            return "tags";
        }

        @GetMapping("/hello")
        public String hello() {
            return "th/hello";
        }

        @PostMapping("/items")
        @ResponseBody
        public ResponseEntity<Map<String, Object>> add(@RequestBody Item item) {
            // A null result means the item passed validation; otherwise the message goes into
            // fail.
            String error = validateHasError(item);
            return error != null ? fail(error) : success("saved", item);
        }

        @Audited("seen")
        @GetMapping("/audited")
        @ResponseBody
        public String audited() {
            return "body";
        }
    }
}
