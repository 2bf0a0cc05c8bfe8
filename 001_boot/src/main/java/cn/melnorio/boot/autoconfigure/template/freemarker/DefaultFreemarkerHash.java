/*
 * Publishes the built-in tags under the template variable wjee, so a template reaches them as
 * wjee.image, wjee.url, wjee.property, wjee.hasPermission, wjee.allPermission and
 * wjee.authentication.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker;

import cn.melnorio.boot.autoconfigure.template.freemarker.basic.ImgTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.basic.UrlTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.security.PropertyAccessTag;
import cn.melnorio.boot.autoconfigure.template.freemarker.security.SecurityAllPermission;
import cn.melnorio.boot.autoconfigure.template.freemarker.security.SecurityAuthentication;
import cn.melnorio.boot.autoconfigure.template.freemarker.security.SecurityHasPermission;

import javax.annotation.PostConstruct;

/**
 * 默认内置模版类
 */
public class DefaultFreemarkerHash extends AbstractFreemarkerHash {

  private static final long serialVersionUID = 2131319298387082293L;

  @Override
  public String getVariable() {
    return "wjee";
  }

  /**
   * As a container bean this runs after construction, so the tags are already in the hash when
   * FreemarkerCustomConfiguration registers it; an instance made outside the container stays empty
   * until execute is called.
   */
  @PostConstruct
  @Override
  public void execute() {
    this.addTag(ImgTag.class, "image");
    this.addTag(UrlTag.class, "url");
    this.addTag(PropertyAccessTag.class, "property");
    this.addTag(SecurityHasPermission.class, "hasPermission");
    this.addTag(SecurityAllPermission.class, "allPermission");
    this.addTag(SecurityAuthentication.class, "authentication");
  }
}
