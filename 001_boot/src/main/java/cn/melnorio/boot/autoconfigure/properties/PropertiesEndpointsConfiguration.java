package cn.melnorio.boot.autoconfigure.properties;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the encryption endpoint only when the actuator Endpoint annotation is on the
 * classpath. It also requires that no PropertiesEncodeEndpoint bean exists yet, so one the
 * application defines itself is used instead.
 */
@Configuration
@ConditionalOnClass({Endpoint.class})
public class PropertiesEndpointsConfiguration {

    @Bean
    @ConditionalOnMissingBean({PropertiesEncodeEndpoint.class})
    public PropertiesEncodeEndpoint getPropertiesSafeEndpoint() {
        return new PropertiesEncodeEndpoint();
    }
}
