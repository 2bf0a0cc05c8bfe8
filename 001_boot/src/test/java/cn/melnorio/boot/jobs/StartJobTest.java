/*
 * Boots JobsApp twice through WJeeBoot.boot, outside Spring's test context, with output captured:
 * first with arguments only, then with an added start property. After the first boot the banner's
 * URLs are fetched, and after each boot check reads the context left in JobsApp.started and closes
 * it.
 */
package cn.melnorio.boot.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.WJeeBoot;

import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.unit.DataSize;
import org.springframework.web.client.RestTemplate;

/**
 * WJeeBoot.boot starts the application with the house defaults (read under Spring Boot 2.7's
 * names) and logs its banner; no application.properties, so spring.application.name is unset.
 */
@ExtendWith(OutputCaptureExtension.class)
class StartJobTest {

    /**
     * Port 0 picks a free port on each boot, config name 'none' steers Boot's config search away
     * from application.properties, and the last argument turns on interface metrics.
     */
    private static final String[] ARGS = {"--server.port=0", "--spring.config.name=none", "--wjee.metrics.interfaces.enabled=true"};

    @Test
    void bootStartsTheApplicationWithTheDefaults(CapturedOutput output) {
        WJeeBoot.boot(JobsApp.class, ARGS);
        // the banner's URLs answer on the port the server listens on
        for (String line : new String[]{"Health      : ", "Management  : ", "Swagger UI  : "}) {
            // The label is matched literally, and the group captures the first run of non-space
            // characters after it, which is the URL.
            Matcher url = Pattern.compile(line + "(\\S+)").matcher(output.getOut());
            assertThat(url.find()).isTrue();
            // RestTemplate throws on 4xx and 5xx replies, so a bad URL fails here before the
            // status is compared.
            assertThat(new RestTemplate().getForEntity(url.group(1), String.class).getStatusCodeValue()).isEqualTo(200);
        }
        // No start properties were passed to this boot, so the mark is absent.
        check(JobsApp.started, null);
        Properties start = new Properties();
        start.setProperty("wjee.start.mark", "second");
        try {
            WJeeBoot.boot(JobsApp.class, ARGS, start);
            check(JobsApp.started, "second");
        } finally {
            // boot keeps start properties in PROPERTIES, which the test bootstrapper also reads
            WJeeBoot.PROPERTIES.remove("wjee.start.mark");
        }
        assertThat(output).contains("Application '' is running! Access URLs:");
    }

    /**
     * Closing runs in finally, so the embedded server stops even when an assertion fails; the form
     * post size and locale checked are defaults that boot applies.
     */
    private static void check(ConfigurableApplicationContext app, String mark) {
        try {
            assertThat(app.getEnvironment().getProperty("wjee.start.mark")).isEqualTo(mark);
            assertThat(app.getBean(ServerProperties.class).getTomcat().getMaxHttpFormPostSize())
                    .isEqualTo(DataSize.ofMegabytes(20));
            assertThat(app.getBean(WebProperties.class).getLocale()).isEqualTo(Locale.CHINA);
        } finally {
            app.close();
        }
    }
}
