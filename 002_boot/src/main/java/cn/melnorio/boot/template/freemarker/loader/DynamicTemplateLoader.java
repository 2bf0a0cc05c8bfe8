/*
 * Serves templates from memory, filling that store on demand from the first WJeeTemplateLoader
 * bean whenever a name is not yet held.
 */
package cn.melnorio.boot.template.freemarker.loader;

import cn.melnorio.boot.template.content.WJeeTemplateLoader;
import cn.melnorio.commons.exception.Asserts;

import freemarker.cache.StringTemplateLoader;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.ObjectProvider;

/**
 * 模板加载器
 */
public class DynamicTemplateLoader extends StringTemplateLoader {

  private final WJeeTemplateLoader dbTemplateLoader;

  public DynamicTemplateLoader(ObjectProvider<List<WJeeTemplateLoader>> providers) {
    // Only the first loader the provider yields is kept; a null list fails in requireNonNull and
    // an empty one fails the assertion below.
    this.dbTemplateLoader = Objects.requireNonNull(providers.getIfAvailable())
      .stream()
      .findFirst()
      .orElse(null);
    Asserts.isTrue(this.dbTemplateLoader != null, "DbResolverMapper missing");
  }

  @Override
  public Object findTemplateSource(String name) {
    //在父 TEMPLATE_SOURCES 中找不到时，从模板加载器中获取模板内容
    Object template = super.findTemplateSource(name);
    if (template == null) {
      String templateContent = this.dbTemplateLoader.getTemplateContent(name);
      // Null content means not found, so nothing is stored and FreeMarker treats the template as
      // missing.
      if (templateContent == null) {
        return null;
      }
      // Storing the content under its name lets later lookups of that name skip the bean entirely.
      super.putTemplate(name, templateContent);
      //再次重新获取设置
      return super.findTemplateSource(name);
    }
    return template;
  }
}
