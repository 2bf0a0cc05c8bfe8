/*
 * Declares five Micrometer binders, for memory, GC, threads, class loading and processor, as beans
 * when Micrometer is on the classpath. This class only creates them and does not bind them to a
 * registry.
 */
package cn.melnorio.boot.autoconfigure.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: JVM 运维指标（内存、GC、线程、类加载、CPU），注册到应用的 MeterRegistry
 **/
@Configuration
@ConditionalOnClass(MeterRegistry.class)
public class JvmMetricsConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public JvmMemoryMetrics jvmMemoryMetrics() {
        return new JvmMemoryMetrics();
    }

    @Bean
    @ConditionalOnMissingBean
    public JvmGcMetrics jvmGcMetrics() {
        // JvmGcMetrics is AutoCloseable, so Spring's inferred destroy method calls close when the
        // context shuts down.
        return new JvmGcMetrics();
    }

    @Bean
    @ConditionalOnMissingBean
    public JvmThreadMetrics jvmThreadMetrics() {
        return new JvmThreadMetrics();
    }

    @Bean
    @ConditionalOnMissingBean
    public ClassLoaderMetrics classLoaderMetrics() {
        return new ClassLoaderMetrics();
    }

    @Bean
    @ConditionalOnMissingBean
    public ProcessorMetrics processorMetrics() {
        return new ProcessorMetrics();
    }
}
