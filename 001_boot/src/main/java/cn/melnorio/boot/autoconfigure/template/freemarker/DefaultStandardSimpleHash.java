/*
 * Fills a FreeMarker hash with this framework's template directives and names the variable it is
 * exposed under. The constructor only keeps the configuration. Once the container runs the
 * @PostConstruct execute method, the hash holds nine directive objects keyed by short names.
 * getVariable gives the prefix templates call them through: with the default a template writes
 * <@wjee.css .../>, and with a configured prefix such as app it writes <@app.css .../>.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.template.freemarker.basic.CssTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.basic.ImgTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.basic.JsTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.basic.MetaTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.basic.PropertyAccessTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.basic.UrlTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.security.SecurityAllPermission;
import cn.melnorio.boot.autoconfigure.template.freemarker.security.SecurityAuthentication;
import cn.melnorio.boot.autoconfigure.template.freemarker.security.SecurityHasPermission;
import cn.melnorio.boot.commons.string.StringUtils;

import javax.annotation.PostConstruct;

/**
 * 默认标签注册器实现
 */
public class DefaultStandardSimpleHash extends FreemarkerHashSupport {
    /**
     * UID
     */
    private static final long serialVersionUID = 316766354957047446L;
    /**
     * wjee配置
     */
    private final WJeeProperties properties;

    /**
     * 构造函数，初始化相关配置属性
     *
     * @param properties 配置类
     */
    public DefaultStandardSimpleHash(WJeeProperties properties) {
        super();
        this.properties = properties;
    }

    /**
     * 获取变量
     * <p>
     * 在模板中使用的变量名，若为xx，则可在页面使用 ${xx}来表示引用。
     *
     * @return 自定义标签前缀，未配置时返回wjee
     */
    @Override
    public String getVariable() {
        // Requires the templates section of the properties to be present; a null, empty or
        // whitespace-only prefix falls back to wjee.
        String customPrefix = properties.getTemplates().getCustomTagPrefix();
        return StringUtils.isBlank(customPrefix) ? "wjee" : customPrefix;
    }

    /**
     * 标签指令注册执行，使用@PostConstruct使对所有得标签在容器启动之时进行注册
     */
    @Override
    @PostConstruct
    public void execute() {
        // Each key becomes the name after the prefix in templates. Each tag instance is created
        // once here and then shared by every render, and running this method again replaces the
        // entries under the same keys with new instances.
        addTag(CssTag.class, "css");
        addTag(JsTag.class, "js");
        addTag(ImgTag.class, "image");
        addTag(UrlTag.class, "url");
        addTag(MetaTag.class, "meta");
        addTag(PropertyAccessTag.class, "property");
        addTag(SecurityHasPermission.class, "hasPermission");
        addTag(SecurityAllPermission.class, "allPermission");
        addTag(SecurityAuthentication.class, "authentication");
    }
}
