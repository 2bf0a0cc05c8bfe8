/*
 * Checks SpringContextUtils' static helpers and two MockMvc endpoints against the context shared
 * by the JobsTestBase subclasses.
 */
package cn.melnorio.boot.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;
import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.context.BootstrapWith;

@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class WebContextJobTest extends JobsTestBase {

    @Test
    void staticHelpersAnswerAndMvcValidatesFailFast() throws Exception {
        assertThat(SpringContextUtils.getBean(JobsApp.Api.class)).isNotNull();
        // The doc title comes from the properties set in JobsTestBase.
        assertThat(SpringContextUtils.getAppName()).isEqualTo("wjee-boot-001-test");
        assertThat(SpringContextUtils.getProperty("wjee.doc.title")).isEqualTo("Jobs API");
        // #kind names the String parameter of fail, bound to the argument 'a', so the expression
        // evaluates to 'a' + '-lock' = 'a-lock'.
        assertThat(SpringContextUtils.parseSpelKey("#kind + '-lock'",
                JobsApp.Api.class.getMethod("fail", String.class), new Object[]{"a"})).isEqualTo("a-lock");
        // /uri replies with the request's path.
        mvc.perform(get("/uri")).andExpect(content().string("/uri"));
        // Two blank fields, one error: MVC validates with the fail-fast validator.
        mvc.perform(post("/count").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(content().string("1"));
    }
}
