package cn.melnorio.boot.autoconfigure.template.freemarker.basic;

import cn.melnorio.boot.autoconfigure.template.freemarker.AbstractFreemarkerTag;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * Writes the request context path followed by the path parameter, e.g. <@wjee.url path="/a"/>
 * gives "/app/a" under context path "/app".
 */
public class UrlTag extends AbstractFreemarkerTag {

  @Override
  public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
      throws TemplateException, IOException {
    String path = this.getParam(params, "path");
    if (StringUtils.isBlank(path)) {
      return;
    }
    env.getOut().write(HtmlUtils.htmlEscape(this.getContextPath() + path));
  }
}
