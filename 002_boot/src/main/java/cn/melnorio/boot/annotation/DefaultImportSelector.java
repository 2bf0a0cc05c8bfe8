/*
 * Supplies a fixed list of feature configuration classes for Spring to import when @EnableWJee is
 * present, because EnableWJee imports this selector. SpringDocConfiguration appears both here and
 * in EnableWJee's direct @Import.
 */
package cn.melnorio.boot.annotation;

import cn.melnorio.boot.apidoc.SpringDocConfiguration;
import cn.melnorio.boot.async.AsyncConfiguration;
import cn.melnorio.boot.context.WebConfiguration;
import cn.melnorio.boot.exception.SpringExHandlerConfiguration;
import cn.melnorio.boot.locks.DistributedLockConfiguration;
import cn.melnorio.boot.logging.LoggingConfiguration;
import cn.melnorio.boot.message.KafkaConfiguration;
import cn.melnorio.boot.metrics.prometheus.PrometheusConfiguration;
import cn.melnorio.boot.mybatis.MyBatisConfiguration;
import cn.melnorio.boot.security.WJeeSecurityConfiguration;
import cn.melnorio.boot.security.jwt.SecurityJwtConfiguration;
import cn.melnorio.boot.template.freemarker.FreemarkerExtConfiguration;
import cn.melnorio.boot.template.thymeleaf.ThymeleafExtConfiguration;

import org.springframework.context.annotation.DeferredImportSelector;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.lang.NonNull;

/**
 * wjee特性开启
 * <p>
 * Deferred, and unordered so after Spring Boot's auto-configuration: the conditions of these
 * configurations (e.g. @ConditionalOnBean(StringRedisTemplate)) see the auto-configured beans.
 */
public class DefaultImportSelector implements DeferredImportSelector {
    @Override
    public String[] selectImports(@NonNull AnnotationMetadata importingClassMetadata) {
        // Builds a new array on each call and ignores importingClassMetadata, so every importer
        // gets the same thirteen classes no matter what attributes it has. Listing a class here
        // only offers it for import. Whether it registers beans still depends on its own
        // conditions. Removing an entry turns that feature off for every application that uses
        // @EnableWJee.
        return new String[]{
                AsyncConfiguration.class.getCanonicalName(),
                LoggingConfiguration.class.getCanonicalName(),
                WebConfiguration.class.getCanonicalName(),
                PrometheusConfiguration.class.getCanonicalName(),

                DistributedLockConfiguration.class.getCanonicalName(),

                SpringDocConfiguration.class.getCanonicalName(),
                SpringExHandlerConfiguration.class.getCanonicalName(),

                WJeeSecurityConfiguration.class.getCanonicalName(),
                SecurityJwtConfiguration.class.getCanonicalName(),

                MyBatisConfiguration.class.getCanonicalName(),
                KafkaConfiguration.class.getCanonicalName(),

                FreemarkerExtConfiguration.class.getCanonicalName(),
                ThymeleafExtConfiguration.class.getCanonicalName(),
        };
    }
}
