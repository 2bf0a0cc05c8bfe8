/*
 * Loads a login account from t_rbac_user through JdbcTemplate and attaches its granted authorities
 * for Spring Security. loadUserByUsername first fetches the user row with loadUsersByUsername,
 * then either grants the single ROLE_RBAC authority to usernames passed to the constructor or
 * collects permission strings with loadGroupAuthorities. The admin name set is filled only in the
 * constructor and is only read afterwards.
 */
package cn.melnorio.boot.security.overrides;

import cn.melnorio.commons.enums.YesNoEnum;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Jdbc的UserDetailsService实现类
 */
public class WJeeUserDetailServiceImpl implements UserDetailsService {

    //数据库连接池
    protected final JdbcTemplate jdbcTemplate;
    //超级管理员列表
    private final Set<String> rbacAdminSet = new HashSet<>();

    /**
     * 构造器
     *
     * @param jdbcTemplate  {@link JdbcTemplate}
     * @param rbacAdminArray 超级管理员列表
     */
    public WJeeUserDetailServiceImpl(JdbcTemplate jdbcTemplate, String... rbacAdminArray) {
        this.jdbcTemplate = jdbcTemplate;
        // A null or empty admin array leaves the set empty, so every user takes the
        // permission-query path.
        if (rbacAdminArray != null && rbacAdminArray.length > 0) {
            this.rbacAdminSet.addAll(Arrays.asList(rbacAdminArray));
        }
    }

    /**
     * 根据用户名获取用户信息
     *
     * @param username 用户名
     * @return {@link SecurityUserDetails}
     * @throws UsernameNotFoundException 异常
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        List<SecurityUserDetails> users = loadUsersByUsername(username);
        if (users.isEmpty()) {
            // No matching non-deleted row means the username is unknown.
            throw new UsernameNotFoundException("user[" + username + "] not found");
        }
        // Only the first row is used; any further rows with the same username are ignored.
        SecurityUserDetails user = users.get(0);
        if (!user.isEnabled() || !user.isAccountNonExpired() || !user.isAccountNonLocked()) {
            // A user failing any of these checks is returned without authorities set here,
            // skipping the permission query.
            return user;
        }
        //授予权限设置
        Set<GrantedAuthority> dbAuthSet = new HashSet<>();
        // Listed admins get only ROLE_RBAC and no database permissions, matched by exact username.
        if (rbacAdminSet.contains(user.getUsername())) {
            dbAuthSet.add(new SimpleGrantedAuthority("ROLE_RBAC"));
        } else {
            // Adding into a HashSet drops duplicate permission authorities.
            dbAuthSet.addAll(loadGroupAuthorities(user.getUsername()));
        }
        user.setAuthorities(dbAuthSet);
        return user;
    }

    /**
     * 根据用户名获取用户信息
     *
     * @param username 用户名
     * @return {@link List< SecurityUserDetails>}
     */
    private List<SecurityUserDetails> loadUsersByUsername(String username) {
        String sql = " SELECT a.id              id, " +
                "       a.tenant_id       tenantId, " +
                "       a.username        username, " +
                "       a.password        password, " +
                "       a.real_name       realName, " +
                "       a.mobile          mobile, " +
                "       a.email           email, " +
                "       a.fail_count      failCount, " +
                "       a.last_login_time lastLoginTime, " +
                "       a.with_expire     withExpire, " +
                "       a.expire_time     expireTime, " +
                "       a.status          status" +
                " FROM t_rbac_user a WHERE a.is_delete = 0 and a.username = ?";
        // The username is bound to the placeholder, and the mapper builds one SecurityUserDetails
        // per returned row.
        return jdbcTemplate.query(sql, (rs, rowNum) -> {
            SecurityUserDetails securityUserDetails = new SecurityUserDetails();
            securityUserDetails.setUserId(rs.getLong("id"));
            securityUserDetails.setTenantId(rs.getLong("tenantId"));
            securityUserDetails.setUsername(rs.getString("username"));
            securityUserDetails.setPassword(rs.getString("password"));
            securityUserDetails.setRealName(rs.getString("realName"));
            securityUserDetails.setMobile(rs.getString("mobile"));
            securityUserDetails.setFailCount(rs.getInt("failCount"));
            securityUserDetails.setLastLoginTime(rs.getTimestamp("lastLoginTime"));
            securityUserDetails.setWithExpire(rs.getInt("withExpire"));
            securityUserDetails.setExpireTime(rs.getTimestamp("expireTime"));
            // The integer status is turned into its string form, for example 1 becomes "1", before
            // being matched against YesNoEnum.YES.
            securityUserDetails.setEnabled(YesNoEnum.YES.isMatch(rs.getInt("status") + ""));

            return securityUserDetails;
        }, username);
    }

    /**
     * 根据用户名获取授权信息
     *
     * @param username 用户名
     * @return {@link List < GrantedAuthority>}
     */
    private List<GrantedAuthority> loadGroupAuthorities(String username) {
        // Joins user, user-role, role-permission and permission rows, keeping only non-deleted
        // links, users with status 1 and permissions of status 1 and type 2; distinct removes
        // perms reached through several roles.
        String sql = " SELECT distinct d.perms FROM " +
                "   t_rbac_user a," +
                " t_rbac_user_role b," +
                " t_rbac_role_permission c," +
                " t_rbac_permission d" +
                " WHERE " +
                "   a.id = b.user_id and b.role_id = c.role_id and c.permission_id = d.id" +
                "   and b.is_delete = 0 and a.is_delete = 0 and c.is_delete = 0 and d.is_delete = 0 " +
                "   and a.status = 1 and d.status = 1 and d.type = 2" +
                "   and a.username = ?";
        return jdbcTemplate.query(sql, (rs, rowNum) -> {
            String permission = rs.getString("perms");
            // Each perms value becomes one authority named exactly by that string.
            return new SimpleGrantedAuthority(permission);
        }, username);
    }
}
