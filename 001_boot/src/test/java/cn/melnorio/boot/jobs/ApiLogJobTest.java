/*
 * Posts a valid form with a bearer Authorization header and captures standard output. The API log
 * line must be one JSON object holding the URL, both bodies and the masked token.
 */
package cn.melnorio.boot.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.context.BootstrapWith;

@ExtendWith(OutputCaptureExtension.class)
@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class ApiLogJobTest extends JobsTestBase {

    @Test
    void oneJsonLineWithBothBodiesAndCredentialsMasked(CapturedOutput output) throws Exception {
        mvc.perform(post("/form").contentType(MediaType.APPLICATION_JSON).header("Authorization", "Bearer secret-token")
                .content("{\"name\":\"n\",\"code\":\"api-log\"}"));
        // The log line is found by its traceId key; orElseThrow fails the test when none was
        // printed.
        String line = output.getOut().lines().filter(l -> l.contains("\"traceId\"")).findFirst().orElseThrow();
        // Parsing starts at the first brace, skipping any logger prefix before the JSON.
        JsonNode log = new ObjectMapper().readTree(line.substring(line.indexOf('{')));
        assertThat(log.at("/request/url").asText()).isEqualTo("/form");
        assertThat(log.at("/request/body").asText()).contains("\"code\":\"api-log\"");
        assertThat(log.at("/response/body").asText()).contains("\"code\":\"api-log\"");
        assertThat(log.at("/request/token").asText()).isEqualTo("******");
        // The raw line is checked as well, so the token appears nowhere, not only under
        // request/token.
        assertThat(line).doesNotContain("secret-token");
    }
}
