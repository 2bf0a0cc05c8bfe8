/*
 * Loads users for Spring Security from t_rbac_user through JdbcTemplate. loadUserByUsername takes
 * the first non-deleted row for the name and maps it to SecurityUserDetails. For active accounts
 * it then attaches authorities: only ROLE_RBAC for usernames listed as RBAC admins at
 * construction, otherwise the distinct permission strings reached through the user's roles.
 * Password comparison and the status checks are left to the authentication provider.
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

public class WJeeUserDetailService implements UserDetailsService {

    protected final JdbcTemplate jdbcTemplate;
    /**
     * Fixed after construction and matched by exact, case-sensitive username.
     */
    private final Set<String> rbacAdminSet = new HashSet<>();

    /**
     * Null or no admin names leave the set empty, so every user gets role-based permissions.
     */
    public WJeeUserDetailService(JdbcTemplate jdbcTemplate, String... rbacAdminArray) {
        this.jdbcTemplate = jdbcTemplate;
        if (rbacAdminArray != null && rbacAdminArray.length > 0) {
            rbacAdminSet.addAll(Arrays.asList(rbacAdminArray));
        }
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        List<SecurityUserDetails> users = loadUsersByUsername(username);
        if (users.size() == 0) {
            // DaoAuthenticationProvider hides this exception as bad credentials by default.
            throw new UsernameNotFoundException("user[" + username + "] not found");
        }

        // When several rows share a username, only the first is used; the query has no ORDER BY,
        // so which row comes first is not fixed.
        SecurityUserDetails user = users.get(0);
        // Disabled, expired or locked users are returned without loaded authorities. Their
        // rejection is left to the status checks of the authentication provider.
        if (!user.isEnabled() ||
                !user.isAccountNonExpired() ||
                !user.isAccountNonLocked()) {
            return user;
        }

        Set<GrantedAuthority> dbAuthSet = new HashSet<>();
        // Admins get ROLE_RBAC alone; their role permissions are not loaded.
        if (rbacAdminSet.contains(user.getUsername())) {
            dbAuthSet.add(new SimpleGrantedAuthority("ROLE_RBAC"));
        } else {
            dbAuthSet.addAll(loadGroupAuthorities(user.getUsername()));
        }
        // The HashSet drops duplicate authorities before they are stored.
        user.setAuthorities(dbAuthSet);

        return user;
    }

    private List<SecurityUserDetails> loadUsersByUsername(String username) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(" SELECT a.id              id,");
        buffer.append("        a.tenant_id       tenantId,");
        buffer.append("        a.username        username,");
        buffer.append("        a.password        password,");
        buffer.append("        a.real_name       realName,");
        buffer.append("        a.mobile          mobile,");
        buffer.append("        a.email           email,");
        buffer.append("        a.fail_count      failCount,");
        buffer.append("        a.last_login_time lastLoginTime,");
        buffer.append("        a.with_expire     withExpire,");
        buffer.append("        a.expire_time     expireTime,");
        buffer.append("        a.status          status");
        // Soft-deleted users are skipped, so they count as not found.
        buffer.append(" FROM t_rbac_user a WHERE a.is_delete = 0 and a.username = ?");
        return jdbcTemplate.query(buffer.toString(), (rs, rowNum) -> {
            SecurityUserDetails securityUserDetails = new SecurityUserDetails();
            securityUserDetails.setUserId(rs.getLong("id"));
            // getLong and getInt return 0 for SQL NULL, so tenantId, failCount and withExpire are
            // never null here; a NULL fail_count reads as 0, which is unlocked.
            securityUserDetails.setTenantId(rs.getLong("tenantId"));
            securityUserDetails.setUsername(rs.getString("username"));
            securityUserDetails.setPassword(rs.getString("password"));
            securityUserDetails.setRealName(rs.getString("realName"));
            securityUserDetails.setMobile(rs.getString("mobile"));
            securityUserDetails.setFailCount(rs.getInt("failCount"));
            securityUserDetails.setLastLoginTime(rs.getTimestamp("lastLoginTime"));
            securityUserDetails.setWithExpire(rs.getInt("withExpire"));
            securityUserDetails.setExpireTime(rs.getTimestamp("expireTime"));
            // The status is turned into text, for example 1 becomes "1", and the account is
            // enabled only when YesNoEnum.YES.isMatch accepts it.
            securityUserDetails.setEnabled(YesNoEnum.YES.isMatch(rs.getInt("status") + ""));
            return securityUserDetails;
        }, username);
    }

    /**
     * Joins the user to roles, the roles to permissions, and the permissions to permission rows.
     * It skips any soft-deleted link and requires an active user and a permission with status 1
     * and type 2. DISTINCT leaves one row per perms value.
     */
    private List<GrantedAuthority> loadGroupAuthorities(String username) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(" SELECT distinct d.perms");
        buffer.append(" FROM ");
        buffer.append("   t_rbac_user a, t_rbac_user_role b, t_rbac_role_permission c, t_rbac_permission d");
        buffer.append(" WHERE ");
        buffer.append("   a.id = b.user_id and b.role_id = c.role_id and c.permission_id = d.id");
        buffer.append("   and b.is_delete = 0 and a.is_delete = 0 and c.is_delete = 0 and d.is_delete = 0 ");
        buffer.append("   and a.status = 1 and d.status = 1 and d.type = 2");
        buffer.append("   and a.username = ?");
        return jdbcTemplate.query(buffer.toString(), (rs, rowNum) -> {
            String permission = rs.getString("perms");
            // SimpleGrantedAuthority rejects empty text, so a blank or NULL perms value makes
            // loading fail.
            return new SimpleGrantedAuthority(permission);
        }, username);
    }
}
