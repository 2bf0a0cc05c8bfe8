/*
 * Registers the captcha producer when the Kaptcha library is on the classpath. It builds one
 * DefaultKaptcha bean named kaptchaProducer, configured from the kaptcha section under
 * WJeeProperties' web context settings.
 */
package cn.melnorio.boot.autoconfigure.captcha;

import cn.melnorio.boot.autoconfigure.WJeeProperties;

import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Captcha自动装配
 */
@Configuration
@ConditionalOnClass({DefaultKaptcha.class})
public class CaptchaConfiguration {

    private final static Logger log = LoggerFactory.getLogger(CaptchaConfiguration.class);

    @PostConstruct
    public void postConstructLog() {
        log.debug("WJeeBoot::CaptchaConfiguration Post Construct...");
    }

    /**
     * 验证码配置
     */
    @Bean(name = "kaptchaProducer")
    public DefaultKaptcha defaultKaptcha(WJeeProperties properties) {
        DefaultKaptcha defaultKaptcha = new DefaultKaptcha();
        // The resolved properties are wrapped in a Kaptcha Config. This makes the image size,
        // fonts and text settings come from application configuration rather than Kaptcha's
        // built-in defaults.
        Config config = new Config(properties.getWebcontext().getKaptcha().resolveKaptchaProperties());
        // The config must be set before the producer is used, because DefaultKaptcha reads all of
        // its settings from it.
        defaultKaptcha.setConfig(config);
        return defaultKaptcha;
    }

}
