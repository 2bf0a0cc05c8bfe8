/*
 * Freemarker directive that looks up the value for the template's key parameter through the
 * PropertyAccess bean in the Spring context and writes it straight into the template output.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker.security;

import cn.melnorio.boot.autoconfigure.template.freemarker.AbstractFreemarkerTag;
import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;
import cn.melnorio.boot.support.PropertyAccess;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 类似Settings，通过key读取properties
 * Example : <@property key="app.name" />
 *
 */
public class PropertyAccessTag extends AbstractFreemarkerTag {
    @Override
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        String key = getParams(params, "key");
        // A blank or absent key ends the directive without writing anything, so the tag renders as
        // empty.
        if (StringUtils.isBlank(key)) {
            return;
        }
        // The bean is fetched on every call rather than kept in a field, so SpringContextUtils
        // must already hold the application context or its null assertion fails.
        PropertyAccess propertyAccess = SpringContextUtils.getBean(PropertyAccess.class);
        Writer out = env.getOut();
        out.write(propertyAccess.get(key));
    }
}
