/*
 * Loads a user and their access rights from the RBAC tables through a JdbcTemplate for Spring
 * Security. loadUserByUsername fetches the user row. If the name appears in the configured RBAC
 * user names, it grants the single authority ROLE_RBAC. Otherwise it collects the user's active
 * permission codes as authorities and builds a menu tree. That tree is a list of top-level
 * accordions (parent id 0), each mapped to child nodes loaded recursively with one query per node.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityMenus;
import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityMenusAccordion;
import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityMenusAccordionTree;
import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityUserDetails;
import cn.melnorio.boot.commons.enums.YesNo;
import cn.melnorio.boot.commons.string.StringUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * {@link ProviderUserDetailsService}默认权限、用户信息加载实现类
 */
public class ProviderDefaultUserDetailsService implements ProviderUserDetailsService {

    /**
     * properties supplies the RBAC admin name list; jdbcTemplate runs all the queries, each with
     * the username bound as a parameter.
     */
    private final WJeeProperties properties;
    private final JdbcTemplate jdbcTemplate;

    public ProviderDefaultUserDetailsService(WJeeProperties properties, JdbcTemplate jdbcTemplate) {
        this.properties = properties;
        this.jdbcTemplate = jdbcTemplate;
    }

    public UserDetails loadUserByUsername(String username)
            throws UsernameNotFoundException {
        List<SecurityUserDetails> users = loadUsersByUsername(username);
        // An unknown name becomes UsernameNotFoundException, which DaoAuthenticationProvider by
        // default reports as bad credentials.
        if (users.size() == 0) {
            throw new UsernameNotFoundException("user[" + username
                    + "] not found");
        }
        // Only the first row is used if several rows share the username.
        SecurityUserDetails user = users.get(0);
        // A set, so repeated codes, for instance two permission rows with the same code, collapse
        // into one authority.
        Set<GrantedAuthority> dbAuthSet = new HashSet<>();
        // Admins get ROLE_RBAC alone: no permission codes are loaded and no menu tree is set on
        // them.
        if (this.isRbacAdmin(user.getUsername())) {
            // RBAC管理员
            dbAuthSet.add(new SimpleGrantedAuthority("ROLE_RBAC"));
        } else {
            // 加载RBAC权限
            dbAuthSet.addAll(loadGroupAuthorities(user.getUsername()));

            // 加载用户菜单
            user.setSecurityMenus(loadSecurityMenus(username));

        }
        user.setAuthorities(dbAuthSet);
        return user;
    }

    /**
     * 判断用户是否是RBAC管理员
     */
    private boolean isRbacAdmin(String username) {
        String userNames = properties.getSecurity().getBasic().getRbacUserNames();
        // A blank configured list or a blank username means the user is not an admin.
        if (StringUtils.isBlank(userNames) || StringUtils.isBlank(username)) {
            return false;
        }
        String delimiters = ",; \t\n";
        // Both sides are upper-cased, so matching ignores case. For example, with rbacUserNames
        // "admin; ops" the tokens are ADMIN and OPS, so "Ops" matches and "operator" does not.
        return CollectionUtils.tokenizeToList(userNames.toUpperCase(), delimiters).contains(username.toUpperCase());
    }

    /**
     * 加载用户菜单信息
     *
     * @param username 用户名
     * @return 用户菜单
     */
    private SecurityMenus loadSecurityMenus(String username) {
        SecurityMenus securityMenu = new SecurityMenus();
        List<SecurityMenusAccordion> accordionList = loadSecurityAccordion(username);
        // The accordion list is attached before the empty check, so a user with no top-level menus
        // still gets a SecurityMenus with an empty list and no tree data.
        securityMenu.setSecurityAccordionList(accordionList);
        if (CollectionUtils.isEmpty(accordionList)) {
            return securityMenu;
        }
        for (SecurityMenusAccordion accordion : accordionList) {
            String accordionId = accordion.getId();
            // Accordion ids are stored as strings, so each is turned back into a Long to serve as
            // the parent id of the tree query.
            Long accordionIdLong = StringUtils.getLongValue(accordionId);
            securityMenu.addTreeData(accordionId, loadSecurityAccordionTreeNodes(accordionIdLong, username));
        }
        return securityMenu;
    }

    /**
     * 加载LEFT手风琴
     *
     * @param username 用户名
     * @return 一级菜单（手风琴）
     */
    private List<SecurityMenusAccordion> loadSecurityAccordion(String username) {
        // Top-level menus are those whose parent_id is 0; the same menu query as the tree is
        // reused with 0 bound as the parent.
        return jdbcTemplate.query(getMenuSQL(),
                new Object[]{0L, username}, (rs, rowNum) -> {
                    SecurityMenusAccordion accordion = new SecurityMenusAccordion();
                    accordion.setId(rs.getLong("id") + "");
                    accordion.setText(rs.getString("text"));
                    accordion.setIconCls(rs.getString("iconCls"));
                    return accordion;
                });
    }

    /**
     * 递归加载菜单树节点
     *
     * @param parentId 父节点ID
     * @param username 用户名
     * @return 子节点列表
     */
    private List<SecurityMenusAccordionTree> loadSecurityAccordionTreeNodes(Long parentId, String username) {
        // Each returned row triggers a query for its own children before it is returned, and
        // recursion stops at nodes whose query finds no rows. A subtree of n nodes below an
        // accordion costs n + 1 queries; for example, two children, one with a single grandchild,
        // makes four.
        return jdbcTemplate.query(getMenuSQL(),
                new Object[]{parentId, username}, (rs, rowNum) -> {
                    SecurityMenusAccordionTree treeNode = new SecurityMenusAccordionTree();
                    treeNode.setId(rs.getLong("id") + "");
                    treeNode.setIconCls(rs.getString("iconCls"));
                    // parentId is the value bound into this query, so each node records the id of
                    // the row it was loaded under.
                    treeNode.setParentId(parentId + "");
                    treeNode.setText(rs.getString("text"));
                    treeNode.setUrl(rs.getString("url"));
                    treeNode.setChildren(loadSecurityAccordionTreeNodes(StringUtils.getLongValue(treeNode.getId()), username));
                    return treeNode;
                });
    }

    /**
     * Joins user to role to menu, so a menu is visible when any of the user's roles grants it.
     * Distinct drops menus reached through more than one role, and ordering by display ascending
     * sets sibling order. Parameters bind in order: parent id, then username.
     */
    private String getMenuSQL() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(" select distinct d.id           id,");
        buffer.append("                 d.text         text,");
        buffer.append("                 d.icon_cls     iconCls,");
        buffer.append("                 d.url          url,");
        buffer.append("                 d.parent_id    parentId,");
        buffer.append("                 d.display      display");
        buffer.append("    from t_rbac_user a, t_rbac_user_role b, t_rbac_role_menu c, t_rbac_menus d");
        buffer.append(" where a.id = b.user_id and b.role_id = c.role_id and c.menu_id = d.id");
        buffer.append("       and d.parent_id = ? and a.username = ? order by d.display asc");
        return buffer.toString();
    }

    /**
     * 加载用户信息
     *
     * @param username 登录账户名
     * @return 匹配的用户列表
     */
    private List<SecurityUserDetails> loadUsersByUsername(String username) {

        StringBuilder buffer = new StringBuilder();
        buffer.append(" SELECT a.id              id,");
        buffer.append("        a.username        username,");
        buffer.append("        a.password        password,");
        buffer.append("        a.real_name       realName,");
        buffer.append("        a.mobile          mobile,");
        buffer.append("        a.email           email,");
        buffer.append("        a.fail_count      failCount,");
        buffer.append("        a.last_login_time lastLoginTime,");
        buffer.append("        a.with_expire     withExpire,");
        buffer.append("        a.expire_time     expireTime,");
        buffer.append("        a.status          status,");
        buffer.append("        b.name            departmentName");
        // The LEFT JOIN keeps users without a department, whose departmentName is then null.
        buffer.append("   FROM t_rbac_user a LEFT JOIN t_rbac_department b on a.department = b.id ");
        buffer.append(" WHERE a.username = ?");
        return jdbcTemplate.query(buffer.toString(),
                new String[]{username}, (rs, rowNum) -> {
                    SecurityUserDetails securityUserDetails = new SecurityUserDetails();
                    securityUserDetails.setUserId(rs.getLong("id"));
                    securityUserDetails.setUsername(rs.getString("username"));
                    securityUserDetails.setPassword(rs.getString("password"));
                    securityUserDetails.setRealName(rs.getString("realName"));
                    securityUserDetails.setMobile(rs.getString("mobile"));
                    securityUserDetails.setEmail(rs.getString("email"));
                    // getInt returns 0 for SQL NULL, so a null fail_count or with_expire reads as
                    // 0.
                    securityUserDetails.setFailCount(rs.getInt("failCount"));
                    securityUserDetails.setLastLoginTime(rs.getTimestamp("lastLoginTime"));
                    securityUserDetails.setWithExpire(rs.getInt("withExpire"));
                    securityUserDetails.setExpireTime(rs.getDate("expireTime"));
                    // The numeric status column becomes the enabled flag through YesNo.isYes.
                    securityUserDetails.setEnabled(YesNo.isYes(rs.getInt("status")));
                    securityUserDetails.setDepartmentName(rs.getString("departmentName"));
                    return securityUserDetails;
                });
    }


    /**
     * Returns the permission codes granted to the user through their roles, each as a
     * SimpleGrantedAuthority. Every link must be active: the user, the user-role row, the
     * role-permission row and the permission itself all need status = 1, so disabling any one of
     * them withdraws the authority.
     */
    private List<GrantedAuthority> loadGroupAuthorities(String username) {

        StringBuilder buffer = new StringBuilder();
        buffer.append(" SELECT  distinct d.id                    id,");
        buffer.append("                  d.permission_code       permissionCode,");
        buffer.append("                  d.permission_name       permissionName");
        buffer.append(" FROM t_rbac_user a,");
        buffer.append("      t_rbac_user_role b,");
        buffer.append("      t_rbac_role_permission c,");
        buffer.append("      t_rbac_permission d");
        buffer.append(" WHERE a.id = b.user_id");
        buffer.append("       and b.role_id = c.role_id");
        buffer.append("       and c.permission_id = d.id");
        buffer.append("       and a.status = 1 and b.status = 1");
        buffer.append("       and c.status = 1 and d.status = 1");
        buffer.append("       and a.username = ?");

        return jdbcTemplate.query(buffer.toString(),
                new String[]{username}, (rs, rowNum) -> {
                    String permissionCode = rs.getString("permissionCode");
                    return new SimpleGrantedAuthority(permissionCode);
                });
    }

}
