/*
 * Registers the "traffics" actuator endpoint when the actuator Endpoint annotation is on the
 * classpath. It backs off if the context already defines a MetricTrafficsEndpoint, so an
 * application can supply its own.
 */
package cn.melnorio.boot.autoconfigure.metrics;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 运维指标Endpoint配置
 *
 */
@Configuration
@ConditionalOnClass(Endpoint.class)
public class MetricEndpointsConfiguration {
    @Bean
    @ConditionalOnMissingBean(MetricTrafficsEndpoint.class)
    public MetricTrafficsEndpoint metricTrafficsEndpoint() {
        return new MetricTrafficsEndpoint();
    }
}
