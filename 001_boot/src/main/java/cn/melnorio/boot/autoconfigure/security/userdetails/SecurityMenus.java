/*
 * Serializable menu holder with top-level accordion entries in a list and each accordion's tree
 * kept under its id. The list and the map are filled separately, and nothing checks that each id
 * appears in both.
 */
package cn.melnorio.boot.autoconfigure.security.userdetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户菜单：一级菜单（手风琴）列表，及按手风琴 id 存放的菜单树
 */
public class SecurityMenus implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SecurityMenusAccordion> securityAccordionList = new ArrayList<>();

    /**
     * Final with no setter, so it can only be filled through addTreeData. The getter returns the
     * live map, which keeps insertion order.
     */
    private final Map<String, List<SecurityMenusAccordionTree>> accordionTreeListMap = new LinkedHashMap<>();

    public List<SecurityMenusAccordion> getSecurityAccordionList() {
        return securityAccordionList;
    }

    public void setSecurityAccordionList(List<SecurityMenusAccordion> securityAccordionList) {
        this.securityAccordionList = securityAccordionList;
    }

    public Map<String, List<SecurityMenusAccordionTree>> getAccordionTreeListMap() {
        return accordionTreeListMap;
    }

    public void addTreeData(String accordionId, List<SecurityMenusAccordionTree> treeList) {
        // Adding the same id again replaces the earlier tree list.
        accordionTreeListMap.put(accordionId, treeList);
    }
}
