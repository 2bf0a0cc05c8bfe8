/*
 * Thymeleaf dialect under the prefix wjee that contributes every ThymeleafProcessorTemplate bean
 * injected into it as its processors.
 */
package cn.melnorio.boot.template.thymeleaf.dialect;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.processor.IProcessor;

public class DefaultThymeleafDialect extends AbstractProcessorDialect {

  /**
   * Optional: stays null when no processor bean exists.
   */
  @Autowired(required = false)
  private ThymeleafProcessorTemplate[] processors;

  public DefaultThymeleafDialect() {
    // Dialect name and prefix are both wjee, with the same precedence the processors use.
    super("wjee", "wjee", ThymeleafProcessorTemplate.ATTR_PRECEDENCE);
  }

  @Override
  public Set<IProcessor> getProcessors(String dialectPrefix) {
    // LinkedHashSet keeps the injected order; with no processors an empty set means the dialect
    // adds nothing.
    Set<IProcessor> processorsSet = new LinkedHashSet<>();
    if (processors == null || processors.length == 0) {
      return processorsSet;
    }
    processorsSet.addAll(Arrays.asList(processors));
    return processorsSet;
  }
}
