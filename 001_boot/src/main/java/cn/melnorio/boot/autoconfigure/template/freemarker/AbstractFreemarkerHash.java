/*
 * Base for a FreeMarker hash that groups custom tags under one shared variable name. Subclasses
 * return that name from getVariable and fill the hash in execute by calling addTag, which builds
 * each tag through its no-arg constructor.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker;

import freemarker.template.SimpleHash;

import java.util.HashMap;

/**
 * Freemarker内置标签抽象类
 */
public abstract class AbstractFreemarkerHash extends SimpleHash {

  private static final long serialVersionUID = -1244384920465672716L;

  public AbstractFreemarkerHash() {
    super(new HashMap<String, Object>(), null);
  }

  public abstract void execute();

  public abstract String getVariable();

  /**
   * Any reflection failure, such as a missing public no-arg constructor, is rethrown unchecked
   * with the key in the message.
   */
  protected void addTag(Class<? extends AbstractFreemarkerTag> tagClz, String prefix) {
    try {
      AbstractFreemarkerTag item = tagClz.getConstructor().newInstance();
      this.put(prefix, item);
    } catch (Exception e) {
      throw new RuntimeException("Tag[" + prefix + "] Add Fail", e);
    }
  }
}
