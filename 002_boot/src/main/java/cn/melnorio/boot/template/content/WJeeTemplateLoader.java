package cn.melnorio.boot.template.content;

import org.springframework.core.Ordered;

/**
 * Supplies template text by name; null means no such template.
 */
public interface WJeeTemplateLoader extends Ordered {
  /**
   * Get Template Content
   *
   * @param name template name
   * @return content
   */
  String getTemplateContent(String name);
}
