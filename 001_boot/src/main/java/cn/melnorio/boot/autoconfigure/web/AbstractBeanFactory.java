/*
 * Base class that keeps the BeanFactory Spring hands it through BeanFactoryAware and exposes the
 * auto-configuration package list without the factory being passed in.
 */
package cn.melnorio.boot.autoconfigure.web;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

public abstract class AbstractBeanFactory implements BeanFactoryAwareAdapter {

    protected BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    protected String[] getConfigLocation() {
        return this.getConfigLocation(this.beanFactory);
    }
}
