package cn.melnorio.boot.autoconfigure.security.userdetails;

import java.io.Serializable;
import java.util.List;

/**
 * 菜单树节点
 */
public class SecurityMenusAccordionTree implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String text;
    private String iconCls;
    private String parentId;
    private String url;
    private List<SecurityMenusAccordionTree> children;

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<SecurityMenusAccordionTree> getChildren() {
        return children;
    }

    public void setChildren(List<SecurityMenusAccordionTree> children) {
        this.children = children;
    }
}
