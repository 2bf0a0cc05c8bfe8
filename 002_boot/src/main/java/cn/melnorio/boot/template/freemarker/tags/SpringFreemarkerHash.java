/*
 * Collects tag directives into a FreeMarker hash keyed by tag name, which the FreeMarker
 * configuration registers as one shared variable named by getNs.
 */
package cn.melnorio.boot.template.freemarker.tags;

import freemarker.template.SimpleHash;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * <p>自定义tag的模板标签 原始map结构map结构</p>
 */
public class SpringFreemarkerHash extends SimpleHash implements InitializingBean {
  private final List<SpringFreemarkerTag> tags;

  public SpringFreemarkerHash(List<SpringFreemarkerTag> tags) {
    this.tags = tags;
  }

  public String getNs() {
    return "wjee";
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // Filled once Spring finishes the bean; two tags with the same name leave only the later one.
    tags.forEach(tag -> this.put(tag.getTagName(), tag));
  }
}
