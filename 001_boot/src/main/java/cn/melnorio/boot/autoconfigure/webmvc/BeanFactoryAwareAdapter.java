/*
 * Adds a default method to BeanFactoryAware that returns the base packages Spring Boot
 * auto-configuration recorded in a bean factory, as an array.
 */
package cn.melnorio.boot.autoconfigure.webmvc;

import cn.melnorio.commons.collection.CollectionUtils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;

/**
 * 获取Bean设置。
 */
public interface BeanFactoryAwareAdapter extends BeanFactoryAware {

    /**
     * 获取配置路径
     *
     * @param beanFactory Bean工厂
     * @return 自动配置的包路径
     */
    default String[] getConfigLocation(BeanFactory beanFactory) {
        List<String> packages = new ArrayList<>();
        List<String> basePackages = Lists.newArrayList();
        // AutoConfigurationPackages.get throws IllegalStateException when no packages were
        // registered, so it is called only after has confirms them. When there are none, the
        // result is an empty array.
        if (AutoConfigurationPackages.has(beanFactory)) {
            basePackages = AutoConfigurationPackages.get(beanFactory);
        }
        if (!CollectionUtils.isEmpty(basePackages)) {
            packages.addAll(basePackages);
        }
        return packages.toArray(new String[packages.size()]);
    }
}
