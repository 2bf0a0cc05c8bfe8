/*
 * Base for element processors of the wjee dialect in HTML mode.
 */
package cn.melnorio.boot.template.thymeleaf.dialect;

import org.thymeleaf.processor.element.AbstractElementTagProcessor;
import org.thymeleaf.templatemode.TemplateMode;

public abstract class ThymeleafProcessorTemplate extends AbstractElementTagProcessor {

  /**
   * 优先级
   */
  public static final int ATTR_PRECEDENCE = 1000;

  /**
   * 前缀
   */
  protected static final String DEFAULT_PREFIX = "wjee";

  public ThymeleafProcessorTemplate(String dialectPrefix, String elementName) {
    // Matches by element name with the dialect prefix added, e.g. prefix wjee and name hello match
    // <wjee:hello>; no attribute is required.
    super(TemplateMode.HTML, dialectPrefix, elementName, true, null, false, ATTR_PRECEDENCE);
  }

}
