package cn.melnorio.boot.metrics.prometheus;

import cn.melnorio.boot.metrics.endpoint.JasyptEndpoint;
import cn.melnorio.boot.metrics.endpoint.TrafficsEndpoint;
import cn.melnorio.boot.metrics.monitor.MonitorAspect;
import cn.melnorio.boot.metrics.monitor.MonitorPublisher;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 运维指标配置: 自定义Endpoint(traffics, encodings)与@Monitor切面
 * <p>
 * The Prometheus registry itself comes from Spring Boot's auto-configuration, with
 * micrometer-registry-prometheus that this library brings; its metrics carry the application tag
 * WJeeBoot sets, at /actuator/prometheus once the application exposes that endpoint.
 */
@Configuration
@ConditionalOnClass(Endpoint.class)
public class PrometheusConfiguration {

    @Bean
    @ConditionalOnMissingBean(TrafficsEndpoint.class)
    public TrafficsEndpoint getTrafficsEndpoint() {
        return new TrafficsEndpoint();
    }

    @Bean
    @ConditionalOnMissingBean(MonitorAspect.class)
    public MonitorAspect getMonitorAspect(ObjectProvider<MonitorPublisher[]> publishers) {
        return new MonitorAspect(publishers);
    }

    @Configuration
    @ConditionalOnClass(name = "org.jasypt.encryption.StringEncryptor")
    public static class JasyptEndpointConfig {

        @Bean
        @ConditionalOnMissingBean(JasyptEndpoint.class)
        public JasyptEndpoint getJasyptEndpoint() {
            return new JasyptEndpoint();
        }
    }
}
