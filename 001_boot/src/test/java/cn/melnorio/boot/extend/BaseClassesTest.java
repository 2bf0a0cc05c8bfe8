/*
 * Starts ExtendApp through the library's test bootstrapper with MockMvc and checks, over HTTP,
 * several pieces as a user application sees them. These are BaseController validation and replies,
 * the Jackson decimal and list formats on Item, AbstractService.async, and an AbstractAspect
 * subclass.
 */
package cn.melnorio.boot.extend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A user's controller, service and aspect on the library's base classes; the Jackson formats
 * shape its JSON.
 */
@SpringBootTest(classes = ExtendApp.class)
@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = "spring.thymeleaf.view-names=th/*")
@AutoConfigureMockMvc
class BaseClassesTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ExtendApp.ItemService service;

    @Test
    void controllerValidatesAndAnswersWithFormattedJson() throws Exception {
        // Status "0" with "saved" is the success body. The default decimal format turns 1.5 into
        // "1.50", pattern 0.0 turns 12.34 into "12.3", and an empty tags list becomes "none".
        mvc.perform(post("/items").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"pen\",\"price\":1.5,\"total\":12.34,\"tags\":[]}"))
                .andExpect(jsonPath("$.status").value("0")).andExpect(jsonPath("$.message").value("saved"))
                .andExpect(jsonPath("$.data.price").value("1.50")).andExpect(jsonPath("$.data.total").value("12.3"))
                .andExpect(jsonPath("$.data.tags").value("none"));
        // A non-empty list gives "some".
        mvc.perform(post("/items").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"pen\",\"tags\":[\"a\"]}"))
                .andExpect(jsonPath("$.data.tags").value("some"));
        // A blank name fails @NotBlank, so the body has status "1" and a message, and omits data.
        mvc.perform(post("/items").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\" \"}"))
                .andExpect(jsonPath("$.status").value("1")).andExpect(jsonPath("$.message").isNotEmpty())
                .andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void serviceRunsAsyncOnTheHouseExecutor() throws Exception {
        // Waits at most 10 s for the thread name the async task recorded; the prefix ties that
        // thread to the library's pool.
        assertThat(service.runElsewhere().get(10, TimeUnit.SECONDS)).startsWith("wjee-pool-");
    }

    @Test
    void aspectReadsItsAnnotationAndTheRequest() throws Exception {
        // The aspect puts its mark "seen" and the URI in front of the handler's own "body".
        mvc.perform(get("/audited")).andExpect(content().string("seen /audited body"));
    }
}
