package cn.melnorio.boot.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import javax.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class CorsJobTest extends JobsTestBase {

    @Autowired
    @Qualifier("wjeeCorsFilter")
    private FilterRegistrationBean<? extends Filter> corsFilter;

    private static MockHttpServletRequestBuilder preflight(String origin) {
        // A preflight is an OPTIONS request carrying Origin and Access-Control-Request-Method;
        // POST is the method later sent to /form.
        return options("/form").header("Origin", origin).header("Access-Control-Request-Method", "POST");
    }

    @Test
    void preflightIsAnsweredByTheMvcMappingsAndByTheFilter() throws Exception {
        // Spring MVC alone (no servlet filters): DefaultWebMvcConfigurer's mappings
        MockMvcBuilders.webAppContextSetup(context).build().perform(preflight("http://client.example"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "http://client.example"));
        // An origin outside the allowed ones gets 403 instead of an Allow-Origin header.
        mvc.perform(preflight("http://other.example")).andExpect(status().isForbidden());
        // the filter alone answers without passing the preflight on
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        corsFilter.getFilter().doFilter(preflight("http://client.example").buildRequest(context.getServletContext()),
                response, chain);
        assertThat(response.getHeader("Access-Control-Allow-Origin")).isEqualTo("http://client.example");
        // MockFilterChain records a request only when doFilter passes it on, so null shows the
        // filter ended the preflight itself.
        assertThat(chain.getRequest()).isNull();
    }
}
