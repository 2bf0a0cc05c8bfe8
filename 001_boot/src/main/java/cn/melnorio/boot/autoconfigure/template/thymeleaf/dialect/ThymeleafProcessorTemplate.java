/*
 * Base class for the custom element processors that fixes HTML template mode and precedence 1000,
 * so subclasses only supply a prefix and an element name.
 */
package cn.melnorio.boot.autoconfigure.template.thymeleaf.dialect;

import org.thymeleaf.processor.element.AbstractElementTagProcessor;
import org.thymeleaf.templatemode.TemplateMode;

/**
 * 自定义processor缺省父类
 *
 */
public abstract class ThymeleafProcessorTemplate extends AbstractElementTagProcessor {

    public static final int ATTR_PRECEDENCE = 1000;

    protected static final String DEFAULT_PREFIX = "wjee";

    public ThymeleafProcessorTemplate(String dialectPrefix, String elementName) {
        // The flags apply the dialect prefix to the element name and match on no attribute, so
        // "hello" with prefix "wjee" matches wjee:hello.
        super(TemplateMode.HTML, dialectPrefix, elementName, true, null, false, ATTR_PRECEDENCE);
    }

}
