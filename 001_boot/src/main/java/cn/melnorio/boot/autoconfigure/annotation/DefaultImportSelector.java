/*
 * Supplies a fixed set of framework configuration classes to Spring whenever @EnableWJeeBoot sits
 * on a configuration class. Spring asks getOrder to rank this selector among deferred ones, then
 * calls selectImports for the class names to register. The importing class's metadata is never
 * read, so every use of the annotation yields the same list, and the selector keeps no state
 * between calls.
 */
package cn.melnorio.boot.autoconfigure.annotation;

import cn.melnorio.boot.autoconfigure.apidoc.WJeeSpringDocConfiguration;
import cn.melnorio.boot.autoconfigure.async.AsyncConfiguration;
import cn.melnorio.boot.autoconfigure.cache.CacheConfiguration;
import cn.melnorio.boot.autoconfigure.cache.JCacheConfiguration;
import cn.melnorio.boot.autoconfigure.cors.CorsFilterConfiguration;
import cn.melnorio.boot.autoconfigure.exception.SpringExHandlerConfiguration;
import cn.melnorio.boot.autoconfigure.locks.DistributedLockConfiguration;
import cn.melnorio.boot.autoconfigure.logging.api.ApiLogConfiguration;
import cn.melnorio.boot.autoconfigure.logging.logstash.LogStashConfiguration;
import cn.melnorio.boot.autoconfigure.metrics.InterfaceMetricAspect;
import cn.melnorio.boot.autoconfigure.metrics.JvmMetricsConfiguration;
import cn.melnorio.boot.autoconfigure.metrics.MetricEndpointsConfiguration;
import cn.melnorio.boot.autoconfigure.mybatis.MyBatisConfiguration;
import cn.melnorio.boot.autoconfigure.properties.PropertiesConfiguration;
import cn.melnorio.boot.autoconfigure.properties.PropertiesEndpointsConfiguration;
import cn.melnorio.boot.autoconfigure.ssh.SshConfiguration;
import cn.melnorio.boot.autoconfigure.template.freemarker.FreemarkerCustomConfiguration;
import cn.melnorio.boot.autoconfigure.template.thymeleaf.ThymeleafCustomConfiguration;
import cn.melnorio.boot.autoconfigure.web.WebContextConfiguration;

import org.springframework.context.annotation.DeferredImportSelector;
import org.springframework.core.Ordered;
import org.springframework.core.type.AnnotationMetadata;

/**
 * @Description: 自动装配非条件类型的Bean
 **/
public class DefaultImportSelector implements DeferredImportSelector, Ordered {
    /**
     * Deferred, so the listed configurations come after all of the application's own (their bean
     * conditions see its beans); first among deferred imports, so Spring Boot's auto-configuration
     * still sees theirs (the Hazelcast Config, the fail-fast Validator, wjeeTaskExecutor).
     */
    @Override
    public int getOrder() {
        // HIGHEST_PRECEDENCE equals Integer.MIN_VALUE, and lower order values sort earlier, so no
        // other Ordered deferred selector can sort strictly ahead of this one.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    /**
     * Names come from class literals rather than string constants, so renaming or deleting a
     * listed configuration breaks compilation here instead of failing only when the context
     * starts.
     */
    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        // Nineteen entries, each registered as a configuration. The conditions declared on each
        // class, such as class presence or property checks, are still evaluated, so being listed
        // does not force its beans into the context. A plain class such as the metric aspect
        // becomes a bean through the same import. To add or drop a framework feature, edit this
        // array.
        return new String[]{
                // 异步任务配置
                AsyncConfiguration.class.getCanonicalName(),
                // 缓存(Hazelcast with redis)
                CacheConfiguration.class.getCanonicalName(),
                // JCache(Ehcache 3)
                JCacheConfiguration.class.getCanonicalName(),
                // 跨域配置
                CorsFilterConfiguration.class.getCanonicalName(),
                // 日志(LogStash)
                LogStashConfiguration.class.getCanonicalName(),
                // Freemarker
                FreemarkerCustomConfiguration.class.getCanonicalName(),
                // Thymeleaf
                ThymeleafCustomConfiguration.class.getCanonicalName(),
                // WebContext
                WebContextConfiguration.class.getCanonicalName(),
                // 自定义指标
                InterfaceMetricAspect.class.getCanonicalName(),
                // JVM 运维指标
                JvmMetricsConfiguration.class.getCanonicalName(),
                // 暴露指标
                MetricEndpointsConfiguration.class.getCanonicalName(),
                // MyBatis
                MyBatisConfiguration.class.getCanonicalName(),
                // 分布式锁配置
                DistributedLockConfiguration.class.getCanonicalName(),
                // 配置渲染
                PropertiesConfiguration.class.getCanonicalName(),
                // 配置结果输出
                PropertiesEndpointsConfiguration.class.getCanonicalName(),
                // SpringDoc
                WJeeSpringDocConfiguration.class.getCanonicalName(),
                // Ssh 客户端
                SshConfiguration.class.getCanonicalName(),
                // EXHandle 配置
                SpringExHandlerConfiguration.class.getCanonicalName(),
                // ApiLog
                ApiLogConfiguration.class.getCanonicalName(),
        };
    }
}
