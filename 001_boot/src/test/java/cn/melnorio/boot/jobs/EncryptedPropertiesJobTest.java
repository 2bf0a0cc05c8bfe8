/*
 * Checks property encryption both ways. An encrypted encrypted.secret reads back from the
 * Environment as plain text. The propertiesEncode actuator endpoint returns a value that the
 * context's StringEncryptor decrypts back to the input.
 */
package cn.melnorio.boot.jobs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import com.jayway.jsonpath.JsonPath;

import org.jasypt.encryption.StringEncryptor;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.BootstrapWith;

@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class EncryptedPropertiesJobTest extends JobsTestBase {

    @Test
    void encValueIsDecryptedAndTheEndpointEncrypts() throws Exception {
        assertThat(context.getEnvironment().getProperty("encrypted.secret")).isEqualTo("plain-secret");
        String body = mvc.perform(get("/actuator/propertiesEncode/hello"))
                .andExpect(jsonPath("$.status").value("0"))
                .andReturn().getResponse().getContentAsString();
        // data holds the encrypted form of hello; decrypting it with the same bean closes the
        // round trip.
        String encrypted = JsonPath.read(body, "$.data");
        assertThat(context.getBean(StringEncryptor.class).decrypt(encrypted)).isEqualTo("hello");
    }
}
