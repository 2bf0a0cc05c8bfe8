/*
 * An application that enables the library without Spring Security auto-configuration and with a
 * local Hazelcast member, serving the endpoints the job tests call. A ready listener keeps the
 * started context in a static field. Api validates forms, reads the current request through
 * SpringContextUtils, and throws one chosen exception type per path for the error-body test.
 */
package cn.melnorio.boot.jobs;

import cn.melnorio.boot.autoconfigure.annotation.EnableWJeeBoot;
import cn.melnorio.boot.cache.LocalHazelcastMember;
import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;
import cn.melnorio.boot.exception.BootRuntimeException;
import cn.melnorio.boot.exception.CipherAdviceRuntimeException;
import cn.melnorio.boot.exception.DocAdviceRuntimeException;
import cn.melnorio.boot.exception.TokenAdviceRuntimeException;
import cn.melnorio.commons.constants.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.BusinessException;

import io.swagger.v3.oas.annotations.Operation;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * A user application enabling the library (Spring Security left out), with the endpoints the job
 * tests call.
 */
@SpringBootApplication(exclude = {SecurityAutoConfiguration.class, ManagementWebSecurityAutoConfiguration.class})
@EnableWJeeBoot
@Import(LocalHazelcastMember.class)
public class JobsApp {

    /** The application last started from this class. */
    static volatile ConfigurableApplicationContext started;

    @Bean
    ApplicationListener<ApplicationReadyEvent> remember() {
        // Set when ApplicationReadyEvent fires; a later start in the same JVM overwrites it, and
        // volatile makes the write visible to other threads.
        return event -> started = event.getApplicationContext();
    }

    public static class Form {
        /**
         * These messages are the ones the error body shows when validation fails.
         */
        @NotBlank(message = "name required")
        public String name;
        @NotBlank(message = "code required")
        public String code;
    }

    @RestController
    public static class Api {

        @Operation(summary = "echoes a valid form")
        @PostMapping("/form")
        public Form form(@Valid @RequestBody Form form) {
            return form;
        }

        @PostMapping("/count")
        public int count(@Valid @RequestBody Form form, BindingResult result) {
            return result.getErrorCount();
        }

        @GetMapping("/uri")
        public String uri() {
            return SpringContextUtils.getRequest().getRequestURI();
        }

        @GetMapping("/throw/{kind}")
        public String fail(@PathVariable String kind) throws Exception {
            // Each kind picks one exception type. Any other kind, such as other, throws a plain
            // checked Exception, which is why the method declares throws Exception.
            switch (kind) {
                case "arg": throw new IllegalArgumentException(kind);
                case "biz": throw new BusinessException(ApiStatusEnum.FAILURE_403);
                case "boot": throw new BootRuntimeException(kind);
                case "doc": throw new DocAdviceRuntimeException(kind);
                case "cipher": throw new CipherAdviceRuntimeException(kind);
                case "token": throw new TokenAdviceRuntimeException(kind);
                default: throw new Exception(kind);
            }
        }
    }
}
