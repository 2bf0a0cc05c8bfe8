package cn.melnorio.boot.support;

/**
 * 属性读取
 */
public interface PropertyAccess {

    /**
     * get value
     *
     * @param key key
     * @return result can be null
     */
    String get(String key);
}
