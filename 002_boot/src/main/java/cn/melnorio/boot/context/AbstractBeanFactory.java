/*
 * Keeps the BeanFactory that Spring injects through BeanFactoryAware, so subclasses can look up
 * the auto-configuration base packages without passing the factory.
 */
package cn.melnorio.boot.context;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

public abstract class AbstractBeanFactory implements BaseBeanFactoryAware {

    protected BeanFactory beanFactory;

    @Override
    @SuppressWarnings({"NullableProblems"})
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    /**
     * Only meaningful after Spring has called setBeanFactory.
     */
    protected String[] getConfigLocation() {
        return getConfigLocation(beanFactory);
    }
}
