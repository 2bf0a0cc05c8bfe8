/*
 * Prints one configuration value. The directive reads the key parameter, fetches the
 * PropertyAccess bean from the Spring context on every call and writes that bean's result for the
 * key to the template output. The body and loop variables are not used.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker.basic;

import cn.melnorio.boot.autoconfigure.support.PropertyAccess;
import cn.melnorio.boot.autoconfigure.template.freemarker.FreemarkerTagSupport;
import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * 读取系统配置参数
 *
 * <pre>
 * 使用方式：
 *    &lt;@wjee.property key="mkdir.save.path"/&gt;
 * </pre>
 */
public class PropertyAccessTag extends FreemarkerTagSupport {
    /**
     * 执行函数
     *
     * @param env       环境变量
     * @param params    参数Map集合
     * @param loopVars  变量
     * @param body      标签所附带的内容，即<xxx></xxx>中间包含的内容
     * @throws TemplateException 模版异常
     * @throws IOException       IO异常
     */
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        String key = getParams(params, "key");
        // A missing or blank key writes nothing and skips the bean lookup.
        if (StringUtils.isBlank(key)) {
            return;
        }
        PropertyAccess propertyAccess = SpringContextUtils.getBean(PropertyAccess.class);
        // If the lookup yields null, this throws IllegalArgumentException with the message and the
        // render stops.
        Assert.isTrue(propertyAccess != null, "PropertyAccess Implemention Is Missing");
        Writer out = env.getOut();
        out.write(propertyAccess.get(key));
    }
}
