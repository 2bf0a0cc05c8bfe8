/*
 * Starts a minimal Spring Boot application that enables the library, then checks the application
 * context for one default property and two beans registered by name. The custom test bootstrapper
 * prepares the context before the application starts. LocalHazelcastMember is imported into the
 * application as an extra configuration.
 */
package cn.melnorio.boot.start;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.annotation.EnableWJeeBoot;
import cn.melnorio.boot.cache.LocalHazelcastMember;
import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.BootstrapWith;

/**
 * An application enabling the library comes up with WJeeBoot.PROPERTIES (fed in by the library's
 * own test bootstrapper).
 */
@SpringBootTest(classes = WJeeBootStartTest.App.class)
@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class WJeeBootStartTest {

    @SpringBootApplication
    @Import(LocalHazelcastMember.class)
    @EnableWJeeBoot
    static class App {
    }

    @Autowired
    private ApplicationContext context;

    @Test
    void applicationComesUpWithTheLibraryDefaults() {
        // The test sets no properties of its own. A missing bean name here means that part of the
        // library's configuration did not load.
        assertThat(context.getEnvironment().getProperty("spring.freemarker.suffix")).isEqualTo(".ftl");
        assertThat(context.containsBean("wjeeTaskExecutor")).isTrue();
        assertThat(context.containsBean("defaultStandardSimpleHash")).isTrue();
    }
}
