/*
 * BeanFactoryAware extension whose default method returns the base packages recorded by Spring
 * Boot's auto-configuration package registration, or an empty array when none are registered.
 */
package cn.melnorio.boot.autoconfigure.web;

import cn.melnorio.commons.collection.CollectionUtils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;

public interface BeanFactoryAwareAdapter extends BeanFactoryAware {

    default String[] getConfigLocation(BeanFactory beanFactory) {
        List<String> packages = new ArrayList<>();
        List<String> basePackages = Lists.newArrayList();
        // has is checked first because AutoConfigurationPackages.get throws when no packages were
        // registered; in that case the empty list yields an empty array.
        if (AutoConfigurationPackages.has(beanFactory)) {
            basePackages = AutoConfigurationPackages.get(beanFactory);
        }
        if (!CollectionUtils.isEmpty(basePackages)) {
            packages.addAll(basePackages);
        }
        return packages.toArray(new String[]{});
    }
}
