/*
 * Fetches the OpenAPI document of the group named after the application and checks its title from
 * settings. It also checks that POST /form is listed and /uri is not; of the two, only /form
 * carries @Operation.
 */
package cn.melnorio.boot.jobs;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.BootstrapWith;

@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class ApiDocJobTest extends JobsTestBase {

    @Test
    void defaultGroupHoldsTheOperationsWithInfoFromSettings() throws Exception {
        mvc.perform(get("/v3/api-docs/wjee-boot-001-test"))
                .andExpect(jsonPath("$.info.title").value("【Wjee-boot-001-test】Jobs API"))
                .andExpect(jsonPath("$.paths['/form'].post").exists())
                .andExpect(jsonPath("$.paths['/uri']").doesNotExist());
    }
}
