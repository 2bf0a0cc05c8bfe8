/*
 * FreeMarker directive that writes one img element whose src is the request context path followed
 * by the path parameter. Alt, width, height, style and class are added only when not blank.
 * Nothing is written when path is blank, and any directive body is ignored.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker.basic;

import cn.melnorio.boot.autoconfigure.template.freemarker.AbstractFreemarkerTag;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class ImgTag extends AbstractFreemarkerTag {

  @Override
  public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
      throws TemplateException, IOException {
    // path is read through getParam, which needs a non-null map, while the optional attributes go
    // through getParams.
    String path = this.getParam(params, "path");
    if (StringUtils.isBlank(path)) {
      return;
    }
    String altContent = this.getParams(params, "alt");
    String width = this.getParams(params, "width");
    String height = this.getParams(params, "height");
    String styles = this.getParams(params, "style");
    String styleClass = this.getParams(params, "class");
    HttpServletRequest request = this.getRequest();
    String contextPath = request.getContextPath();
    Writer out = env.getOut();
    // No separator is inserted: context path /app with path /img/logo.png gives /app/img/logo.png,
    // and path img/logo.png would give /appimg/logo.png.
    String resultPath = contextPath + path;
    logger.debug("Result Path -> " + resultPath);
    out.write(getImageContent(altContent, width, height, styles, styleClass, resultPath));
  }

  /** Builds the img element markup from the given attributes. */
  private String getImageContent(String alt, String width, String height, String styles, String styleClass, String path) {
    // Every value, src included, is HTML-escaped and wrapped in single quotes; attributes come in
    // the fixed order alt, width, height, style, class, src.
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
    content.append(" src='").append(HtmlUtils.htmlEscape(path)).append("'");
    content.append("/>");
    return content.toString();
  }

}
