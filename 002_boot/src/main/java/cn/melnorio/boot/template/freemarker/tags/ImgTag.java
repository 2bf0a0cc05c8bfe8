/*
 * Renders a FreeMarker directive that writes an HTML img element whose src is the path parameter
 * prefixed with the current request's context path. Optional alt, width, height, style and class
 * parameters become escaped attributes, and a blank path writes nothing.
 */
package cn.melnorio.boot.template.freemarker.tags;

import cn.melnorio.commons.collection.MapUtils;
import cn.melnorio.commons.lang.StringUtils;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.HtmlUtils;

public class ImgTag extends SpringFreemarkerTag {
  @Override
  public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
    String path = MapUtils.getValue(params, "path");
    // A missing or blank path ends the directive with no output and no error.
    if (StringUtils.isBlank(path)) {
      return;
    }
    String altContent = getParams(params, "alt");
    String width = getParams(params, "width");
    String height = getParams(params, "height");
    String styles = getParams(params, "style");
    String styleClass = getParams(params, "class");
    // Needs a request bound to the current thread; see getRequest.
    HttpServletRequest request = getRequest();
    String contextPath = request.getContextPath();
    Writer out = env.getOut();
    // Plain concatenation: context path "/app" and path "/img/a.png" give "/app/img/a.png"; an
    // empty context path leaves the path unchanged.
    String resultPath = contextPath + path;
    logger.debug("Result Path -> " + resultPath);
    out.write(getImageContent(altContent, width, height, styles, styleClass, resultPath));
  }

  /**
   * Optional attributes appear only when non-blank, each HTML-escaped in single quotes after a space; src and
   * the closing "/>" are always written.
   */
  private String getImageContent(String alt, String width, String height, String styles, String styleClass, String path) {
    StringBuilder content = new StringBuilder();
    content.append("<img");
    if (StringUtils.isNotBlank(alt)) {
      content.append(" alt='").append(HtmlUtils.htmlEscape(alt)).append("'");
    }
    if (StringUtils.isNotBlank(width)) {
      content.append(" width='").append(HtmlUtils.htmlEscape(width)).append("'");
    }
    if (StringUtils.isNotBlank(height)) {
      content.append(" height='").append(HtmlUtils.htmlEscape(height)).append("'");
    }
    if (StringUtils.isNotBlank(styles)) {
      content.append(" style='").append(HtmlUtils.htmlEscape(styles)).append("'");
    }
    if (StringUtils.isNotBlank(styleClass)) {
      content.append(" class='").append(HtmlUtils.htmlEscape(styleClass)).append("'");
    }
    // e.g. alt "logo" and path "/app/a.png" give <img alt='logo' src='/app/a.png'/>.
    content.append(" src='").append(HtmlUtils.htmlEscape(path)).append("'");
    content.append("/>");
    return content.toString();
  }

  @Override
  public String getTagName() {
    // Key under which SpringFreemarkerHash exposes this directive.
    return "image";
  }
}
