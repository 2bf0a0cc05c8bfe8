package cn.melnorio.boot.jobs;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

/**
 * JobsApp on a random port with the library's settings for the jobs under test; each test class
 * adds {@code @BootstrapWith(CustomSpringBootTestContextBootstrapper.class)} (WJeeBoot's defaults)
 * and, with the same settings, shares one context.
 */
@SpringBootTest(classes = JobsApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@TestPropertySource(properties = {
        "wjee.context.cors.enabled=true",
        "wjee.context.cors.enabled-filter=true",
        "wjee.context.cors.routings.api.allowed-origins=http://client.example",
        "wjee.logging.api.enabled=true",
        "wjee.doc.title=Jobs API",
        "jasypt.encryptor.password=wjee-j10",
        "encrypted.secret=ENC(4rLrHc2lm4L0bRgm7iKnuPLhqF0SnSLjwWmqdMSZtjl6zEE1P9M4MxhuxNSkVat1)",
        "management.endpoints.web.exposure.include=propertiesEncode"})
abstract class JobsTestBase {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected WebApplicationContext context;
}
