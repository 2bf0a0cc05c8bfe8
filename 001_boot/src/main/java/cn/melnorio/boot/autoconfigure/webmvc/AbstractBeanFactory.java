/*
 * Stores the BeanFactory that Spring passes to setBeanFactory for subclasses, and runs the
 * auto-configuration package lookup against it.
 */
package cn.melnorio.boot.autoconfigure.webmvc;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

/**
 * 抽象类，实现BeanFactoryAware,用以获取配置文件基础数据<br>
 * 其它类若需要从BeanFactory获取相关东西，直接继承该类即可
 */
public abstract class AbstractBeanFactory implements BeanFactoryAwareAdapter {

    /**
     * 公共BeanFactory
     */
    protected BeanFactory beanFactory;

    /**
     * 初始化
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    /**
     * Meaningful only after Spring has called setBeanFactory; before that, a null factory is
     * passed on.
     */
    protected String[] getConfigLocation() {
        return getConfigLocation(beanFactory);
    }

}
