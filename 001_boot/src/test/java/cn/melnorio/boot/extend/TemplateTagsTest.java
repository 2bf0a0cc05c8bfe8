/*
 * Renders ExtendApp's tags and hello pages through MockMvc and compares the output. The FreeMarker
 * tags are rendered once with alice's Basic credentials and once anonymously. The Thymeleaf
 * dialect's hello element is checked next to the custom shout processor.
 */
package cn.melnorio.boot.extend;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The library's FreeMarker tags under {@code wjee} and its Thymeleaf dialect render in a user's
 * pages (.ftl is the house suffix the test bootstrapper brings in).
 */
@SpringBootTest(classes = ExtendApp.class)
@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = "spring.thymeleaf.view-names=th/*")
@AutoConfigureMockMvc
class TemplateTagsTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void freemarkerTagsRenderForTheLoggedInUserAndForAnonymous() throws Exception {
        // The credentials alice:pw, which match the in-memory user and its {noop} password.
        String basic = Base64.getEncoder().encodeToString("alice:pw".getBytes(StandardCharsets.UTF_8));
        // Output both requests share; the /app in the URLs comes from the context path set on each
        // request.
        String common = "<img alt='A' width='20' src='/app/a.png'/>|/app/x|wjee-boot-001-test|";
        mvc.perform(get("/app/tags").contextPath("/app").header("Authorization", "Basic " + basic))
                .andExpect(content().string(common + "ADD|dXNlcjphZGQsdXNlcjp2aWV3|Alice &amp; Bob"));
        // Anonymous, the user-dependent parts render empty and only the separators remain.
        mvc.perform(get("/app/tags").contextPath("/app")).andExpect(content().string(common + "||"));
    }

    @Test
    void thymeleafDialectRendersHelloAndTheUsersProcessors() throws Exception {
        mvc.perform(get("/hello")).andExpect(content().string(containsString("<wjee:hello>Hello World!</wjee:hello>")))
                .andExpect(content().string(containsString("<p>HI</p>")));
    }
}
