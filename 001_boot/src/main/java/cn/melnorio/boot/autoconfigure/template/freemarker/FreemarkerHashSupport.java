/*
 * Base for a FreeMarker SimpleHash that holds template directives. Subclasses fill the hash in
 * execute by calling addTag and name the template variable through getVariable, so execute has to
 * run before the hash is looked up.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker;

import freemarker.template.SimpleHash;

import java.util.HashMap;

/**
 * 标签注册器类，最终注册到freemarker中
 */
public abstract class FreemarkerHashSupport extends SimpleHash {
    /**
     * UID
     */
    private static final long serialVersionUID = -1244384920465672716L;

    /**
     * 构造方法，new HashMap<>()
     */
    public FreemarkerHashSupport() {
        // Starts from an empty HashMap, with no object wrapper passed.
        super(new HashMap<>(), null);
    }

    /**
     * 标签指令注册执行
     */
    public abstract void execute();

    /**
     * 获取变量，即在模板中使用的变量名
     *
     * @return 变量名
     */
    public abstract String getVariable();

    /**
     * 添加标签支持
     *
     * @param tagClz 标签Class类
     * @param key    标签KEY
     */
    protected void addTag(Class<? extends FreemarkerTagSupport> tagClz, String key) {
        try {
            // The tag class needs a public no-argument constructor. Any creation failure is
            // rethrown unchecked with the key in its message, and putting an existing key replaces
            // the earlier tag.
            FreemarkerTagSupport item = tagClz.newInstance();
            put(key, item);
        } catch (Exception e) {
            throw new RuntimeException("Tag[" + key + "] Add Fail", e);
        }
    }

}
