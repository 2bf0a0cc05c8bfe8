package cn.melnorio.boot;

import cn.melnorio.app.TestApp;
import cn.melnorio.boot.apidoc.GroupedTag;
import cn.melnorio.boot.template.content.WJeeTemplateLoader;
import cn.melnorio.boot.template.freemarker.tags.SpringFreemarkerTag;
import cn.melnorio.boot.template.thymeleaf.dialect.ThymeleafProcessorTemplate;
import cn.melnorio.boot.test.WJeeSpringBootTestContextBootstrapper;
import cn.melnorio.boot.web.R;
import cn.melnorio.boot.web.WebUtils;
import cn.melnorio.boot.web.output.PageNextOut;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.BusinessException;

import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateModel;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.IElementTagStructureHandler;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * A user's test of its web application: error bodies, API doc groups, CORS off, FreeMarker and
 * Thymeleaf extras, the response helpers and the house defaults of the test bootstrapper.
 */
@SpringBootTest(classes = {TestApp.class, WebJobsTest.Api.class, WebJobsTest.AdminApi.class, WebJobsTest.Pages.class})
@BootstrapWith(WJeeSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = {"logging.file.path=target/logs", "wjee.doc.ext-groups=admin", "spring.thymeleaf.view-names=th/*"})
@AutoConfigureMockMvc
class WebJobsTest {

    @Autowired
    MockMvc mvc;

    @Test
    void errorsBecomeRBodies() throws Exception {
        fails(get("/fail").param("kind", "arg"), 400, "请求参数错误");
        fails(get("/fail").param("kind", "none").param("id", "abc"), 400, "请求参数(id)类型不正确!");
        fails(post("/form"), 400, "name必填");
        fails(post("/json").contentType(MediaType.APPLICATION_JSON).content("{bad"), 400, "请求参数错误");
        fails(get("/fail").param("kind", "shown"), 429, "请求过于频繁");
        fails(get("/fail").param("kind", "hidden"), 1, "failure");
        fails(get("/fail").param("kind", "biz"), 4202, "余额不足");
        fails(get("/fail").param("kind", "other"), 1, "failure");
        fails(post("/page"), 400, "请求Method不正确");
        fails(post("/json").contentType(MediaType.TEXT_PLAIN).content("x"), 415, "不支持的媒体类型");
    }

    private void fails(RequestBuilder request, int status, String message) throws Exception {
        mvc.perform(request).andExpect(jsonPath("$.status").value(status)).andExpect(jsonPath("$.message").value(message));
    }

    @Test
    void apiDocGroupsFromGroupedTag() throws Exception {
        mvc.perform(get("/v3/api-docs/default")).andExpect(content().string(containsString("\"/page\"")))
                .andExpect(content().string(not(containsString("/admin/list"))))
                .andExpect(content().string(not(containsString("/fail"))));
        mvc.perform(get("/v3/api-docs/admin")).andExpect(content().string(containsString("\"/admin/list\"")))
                .andExpect(content().string(not(containsString("\"/page\""))));
    }

    @Test
    void noCorsHeadersWhenCorsIsOff() throws Exception {
        mvc.perform(options("/page").header("Origin", "http://other.test").header("Access-Control-Request-Method", "GET"))
                .andExpect(header().doesNotExist("Access-Control-Allow-Origin"));
    }

    @Test
    void freemarkerTagsAndDynamicTemplates() throws Exception {
        mvc.perform(get("/view").param("name", "img"))
                .andExpect(content().string("<img alt='A' width='9' src='/a.png'/>|HI"));
        mvc.perform(get("/view").param("name", "img").param("alt", "<b>'"))
                .andExpect(content().string("<img alt='&lt;b&gt;&#39;' width='9' src='/a.png'/>|HI"));
        mvc.perform(get("/view").param("name", "dyn")).andExpect(content().string("dyn 2"));
    }

    @Test
    void thymeleafDialectAndDynamicTemplates() throws Exception {
        mvc.perform(get("/view").param("name", "th/hello"))
                .andExpect(content().string(containsString("Hello World!"))).andExpect(content().string(containsString("<b>SHOUT</b>")));
        mvc.perform(get("/view").param("name", "th/dyn")).andExpect(content().string("<p>2</p>"));
    }

    @Test
    void responseHelpersCarryTheTraceId() throws Exception {
        mvc.perform(get("/page").param("q", "<b>").param("no", "3").header("TraceId", "t-1"))
                .andExpect(jsonPath("$.traceId").value("t-1")).andExpect(jsonPath("$.status").value(200))
                .andExpect(jsonPath("$.message").value("&lt;b&gt;|3"))
                .andExpect(jsonPath("$.data.hasNext").value(true)).andExpect(jsonPath("$.data.nextStartId").value("9"))
                .andExpect(jsonPath("$.data.rows[0]").value("a"));
    }

    @Test
    void bootstrapperGivesTheHouseDefaults(@Autowired Environment env) {
        assertEquals(WJeeBoot.DEFAULTS.getProperty("wjee.version"), env.getProperty("wjee.version"));
        assertEquals("zh_CN", env.getProperty("spring.web.locale"));
    }

    @Data
    static class Form {
        @NotBlank(message = "name必填")
        private String name;
    }

    @RestController
    static class Api {
        @Operation(summary = "page")
        @GetMapping("/page")
        public R<PageNextOut<String>> page(HttpServletRequest request) {
            PageNextOut<String> page = new PageNextOut<>();
            page.setHasNext(true);
            page.setNextStartId("9");
            page.getRows().add("a");
            return R.render(200, WebUtils.getValue(request, "q") + "|" + WebUtils.getIntValue(request, "no"), page);
        }

        @GetMapping("/fail")
        public R<?> fail(@RequestParam String kind, @RequestParam(required = false) Integer id) {
            switch (kind) {
                case "arg":
                    throw new IllegalArgumentException("bad");
                case "shown":
                    throw new BusinessException(ApiStatusEnum.FAILURE_429);
                case "hidden":
                    throw new BusinessException(4201, "hidden");
                case "biz":
                    throw new BizException(4202, "余额不足");
                default:
                    throw new IllegalStateException("other");
            }
        }

        @PostMapping("/form")
        public R<?> form(@Valid Form form) {
            return R.ok();
        }

        @PostMapping(value = "/json", consumes = MediaType.APPLICATION_JSON_VALUE)
        public R<?> json(@RequestBody Form form) {
            return R.ok();
        }
    }

    @GroupedTag(group = "admin")
    @RestController
    static class AdminApi {
        @Operation(summary = "list")
        @GetMapping("/admin/list")
        public R<?> list() {
            return R.ok();
        }
    }

    @Controller
    static class Pages {
        @GetMapping("/view")
        public String view(@RequestParam String name) {
            return name;
        }

        @Bean
        public SpringFreemarkerTag shoutTag() {
            return new SpringFreemarkerTag() {
                @Override
                public void execute(freemarker.core.Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws IOException {
                    env.getOut().write(getParams(params, "text").toUpperCase());
                }

                @Override
                public String getTagName() {
                    return "shout";
                }
            };
        }

        @Bean
        public ThymeleafProcessorTemplate shoutProcessor() {
            return new ThymeleafProcessorTemplate("wjee", "shout") {
                @Override
                protected void doProcess(ITemplateContext context, IProcessableElementTag tag, IElementTagStructureHandler handler) {
                    handler.replaceWith("<b>SHOUT</b>", false);
                }
            };
        }

        @Bean
        public WJeeTemplateLoader templateLoader() {
            return new WJeeTemplateLoader() {
                @Override
                public String getTemplateContent(String name) {
                    return "dyn.ftlh".equals(name) ? "dyn ${1+1}" : "th/dyn".equals(name) ? "<p th:text=\"${1+1}\">x</p>" : null;
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }
    }
}
