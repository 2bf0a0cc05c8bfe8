/*
 * Collects the base packages that Spring Boot's AutoConfigurationPackages registered for a bean
 * factory and returns them as an array.
 */
package cn.melnorio.boot.context;

import cn.melnorio.commons.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;

public interface BaseBeanFactoryAware extends BeanFactoryAware {

    default String[] getConfigLocation(BeanFactory beanFactory) {
        List<String> packages = new ArrayList<>();

        List<String> basePackages = new ArrayList<>();
        // 如果启动类没有使用@SpringBootApplication加注解，则需要使用@Import(AutoConfigurationPackageRegistrar.class)
        // 获取基本包
        if (AutoConfigurationPackages.has(beanFactory)) {
            basePackages = AutoConfigurationPackages.get(beanFactory);
        }
        if (!CollectionUtils.isEmpty(basePackages)) {
            packages.addAll(basePackages);
        }

        return packages.toArray(new String[0]);
    }
}
