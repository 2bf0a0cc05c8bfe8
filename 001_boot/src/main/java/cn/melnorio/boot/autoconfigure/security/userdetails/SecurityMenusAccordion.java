/*
 * Plain serializable bean for one top-level menu panel, holding its id, text and iconCls. The id
 * is the key under which SecurityMenus stores the panel's tree.
 */
package cn.melnorio.boot.autoconfigure.security.userdetails;

import java.io.Serializable;

/**
 * 一级菜单（手风琴面板）
 */
public class SecurityMenusAccordion implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String text;
    private String iconCls;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }
}
