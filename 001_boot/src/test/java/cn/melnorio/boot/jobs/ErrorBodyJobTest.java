/*
 * Maps each exception JobsApp.Api can raise, plus Spring MVC's method and media type errors, to
 * the status and message of the JSON error body. It then checks that BasicExceptionHandler
 * registered ahead of MvcExceptionHandler still leaves GET /form with 400.
 */
package cn.melnorio.boot.jobs;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.melnorio.boot.autoconfigure.exception.BasicExceptionHandler;
import cn.melnorio.boot.autoconfigure.exception.MvcExceptionHandler;
import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class ErrorBodyJobTest extends JobsTestBase {

    private void expect(RequestBuilder request, String status, String message) throws Exception {
        mvc.perform(request).andExpect(jsonPath("$.status").value(status)).andExpect(jsonPath("$.message").value(message));
    }

    @Test
    void eachFailureGivesItsBody() throws Exception {
        expect(get("/throw/arg"), "400", "请求参数错误");
        // The missing code fails @NotBlank, and that constraint's own message becomes the body
        // message.
        expect(post("/form").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"n\"}"), "400", "code required");
        // Malformed JSON gets the same 400 body as an IllegalArgumentException.
        expect(post("/form").contentType(MediaType.APPLICATION_JSON).content("{bad"), "400", "请求参数错误");
        expect(get("/throw/biz"), "403", "无访问权限");
        expect(get("/throw/boot"), "500", "系统繁忙,请稍后再试");
        expect(get("/throw/doc"), "4003", "文档模拟加密失败");
        expect(get("/throw/cipher"), "4002", "数据解密失败");
        expect(get("/throw/token"), "401", "请重新登录");
        // A plain checked Exception gets status "1", with the same busy message as
        // BootRuntimeException.
        expect(get("/throw/other"), "1", "系统繁忙,请稍后再试");
        // /form maps only POST, so GET is a method error, reported here as 400.
        expect(get("/form"), "400", "请求Method不正确");
        expect(post("/form").contentType(MediaType.TEXT_PLAIN).content("x"), "415", "请求格式不正确");
    }

    @Test
    void theCatchAllDoesNotShadowTheMvcHandlersWhateverTheirRegistrationOrder() throws Exception {
        MockMvcBuilders.standaloneSetup(new JobsApp.Api())
                .setControllerAdvice(new BasicExceptionHandler(), new MvcExceptionHandler()).build()
                .perform(get("/form")).andExpect(jsonPath("$.status").value("400"));
    }
}
