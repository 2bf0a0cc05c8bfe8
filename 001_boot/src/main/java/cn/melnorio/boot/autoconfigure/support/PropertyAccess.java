package cn.melnorio.boot.autoconfigure.support;

/**
 * Looks up a property value by name. What an unknown name returns is up to the implementation.
 */
public interface PropertyAccess {

  /**
   * 属性获取
   *
   * @param name
   * @return
   */
  String get(String name);
}
