/*
 * Shared helpers for custom FreeMarker directives: reading a directive parameter as a string, and
 * reaching the current HTTP request or its context path through Spring's request-bound attributes.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker;

import freemarker.template.TemplateDirectiveModel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Freemarker标签抽象类
 */
public abstract class AbstractFreemarkerTag implements TemplateDirectiveModel {

  protected Logger logger = LoggerFactory.getLogger(AbstractFreemarkerTag.class);

  protected static final String WRAP_LINE = "\r\n";

  /**
   * Returns null for a null or empty map, a blank key or a missing value; otherwise it returns the
   * value's toString.
   */
  protected String getParams(Map<?, ?> params, String code) {
    if (params == null || params.isEmpty() || StringUtils.isBlank(code)) {
      return null;
    }
    Object result = params.get(code);
    return result == null ? null : result.toString();
  }

  /**
   * currentRequestAttributes throws when no request is bound to the thread, so these helpers work
   * only while rendering inside a request, and the cast expects servlet-based attributes.
   */
  protected HttpServletRequest getRequest() {
    RequestAttributes reqAttributes = RequestContextHolder.currentRequestAttributes();
    ServletRequestAttributes attr = (ServletRequestAttributes) reqAttributes;
    return attr.getRequest();
  }

  protected String getContextPath() {
    ServletRequestAttributes attr =
        (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    HttpServletRequest request = attr.getRequest();
    return request.getContextPath();
  }

  /**
   * Unlike getParams, this needs a non-null map and does no blank-key check.
   */
  @SuppressWarnings("rawtypes")
  protected String getParam(Map params, String code) {
    return params.get(code) != null ? params.get(code).toString() : null;
  }
}
