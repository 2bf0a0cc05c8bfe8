/*
 * Thymeleaf processor dialect whose processors are whatever ThymeleafProcessorTemplate beans
 * Spring injects, so adding such a bean adds an element to the dialect.
 */
package cn.melnorio.boot.autoconfigure.template.thymeleaf.dialect;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.processor.IProcessor;

public class DefaultThymeleafDialect extends AbstractProcessorDialect {

    /**
     * Injection is optional: with no matching beans the field stays null and the dialect
     * contributes an empty processor set.
     */
    @Autowired(required = false)
    private ThymeleafProcessorTemplate[] processors;

    public DefaultThymeleafDialect() {
        // The dialect name and prefix are both "wjee", with processor precedence 1000.
        super("wjee", "wjee", 1000);
    }

    /**
     * {@inheritDoc}
     * <code>wjee</code> is the dialect prefix.
     */
    @Override
    public Set<IProcessor> getProcessors(String dialectPrefix) {
        final Set<IProcessor> processorsSet = new LinkedHashSet<IProcessor>();
        if (processors == null || processors.length == 0) {
            return processorsSet;
        }
        processorsSet.addAll(Arrays.asList(processors));
        return processorsSet;
    }

}
