/*
 * Tree node that reuses the accordion's id, text and iconCls and adds parentId, url and children,
 * so a tree can be walked downward through children or upward by parentId. children is null until
 * set, unlike the list fields in SecurityMenus, so callers must check for null.
 */
package cn.melnorio.boot.autoconfigure.security.userdetails;

import java.util.List;

/**
 * 菜单树节点
 */
public class SecurityMenusAccordionTree extends SecurityMenusAccordion {
    private static final long serialVersionUID = 1L;

    private String parentId;
    private String url;
    private List<SecurityMenusAccordionTree> children;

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
