/*
 * Base class for FreeMarker directives collected into SpringFreemarkerHash, giving subclasses
 * parameter reading and access to the current servlet request.
 */
package cn.melnorio.boot.template.freemarker.tags;

import cn.melnorio.commons.lang.StringUtils;

import freemarker.template.TemplateDirectiveModel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class SpringFreemarkerTag implements TemplateDirectiveModel {

  protected Logger logger = LoggerFactory.getLogger(SpringFreemarkerTag.class);

  /**
   * Returns null for a null or empty map, a blank key or an absent value; otherwise the value's
   * toString.
   */
  protected String getParams(Map<?, ?> params, String code) {
    if (params == null || params.isEmpty() || StringUtils.isBlank(code)) {
      return null;
    } else {
      Object result = params.get(code);
      return result == null ? null : result.toString();
    }
  }

  protected HttpServletRequest getRequest() {
    // Throws IllegalStateException when no request is bound to the thread, so directives using
    // this work only during a web request.
    RequestAttributes reqAttributes = RequestContextHolder.currentRequestAttributes();
    ServletRequestAttributes attr = (ServletRequestAttributes) reqAttributes;
    return attr.getRequest();
  }

  /**
   * Key this directive gets inside the namespace hash.
   */
  public abstract String getTagName();
}
