/*
 * Loads users for Spring Security from the RBAC tables with JdbcTemplate. loadUserByUsername maps
 * the user row to SecurityUserDetails. For an active account it then adds authorities: ROLE_RBAC
 * for usernames given to the constructor, or otherwise the permission codes reached through the
 * user's roles.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import cn.melnorio.commons.constants.enums.YesNoEnum;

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
     * Usernames in this set get the single ROLE_RBAC authority and skip the permission query.
     */
    private final Set<String> rbacAdminSet = new HashSet<>();

    public WJeeUserDetailService(JdbcTemplate jdbcTemplate, String... rbacAdminArray) {
        this.jdbcTemplate = jdbcTemplate;

        // A null or empty argument list leaves the set empty, so no user is treated as an admin.
        if (rbacAdminArray != null && rbacAdminArray.length > 0) {
            rbacAdminSet.addAll(Arrays.asList(rbacAdminArray));
        }
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        List<SecurityUserDetails> users = loadUsersByUsername(username);

        // No matching row gives UsernameNotFoundException, which is what the UserDetailsService
        // contract expects.
        if (users.size() == 0) {
            throw new UsernameNotFoundException("user[" + username + "] not found");
        }

        // If more than one row has the same username, only the first one returned by the query is
        // used.
        SecurityUserDetails user = users.get(0);
        // Authorities are loaded only for enabled, unexpired and unlocked accounts. Other accounts
        // are returned with null authorities, and the provider's account checks then reject them.
        if (user.isEnabled() && user.isAccountNonExpired() && user.isAccountNonLocked()) {
            // 读取数据库查询所有的角色
            Set<GrantedAuthority> dbAuthSet = new HashSet<>();

            // The admin match is exact and case-sensitive against the stored username.
            if (rbacAdminSet.contains(user.getUsername())) {
                // 如果是系统配置文件中的角色，则直接赋予最高权限
                dbAuthSet.add(new SimpleGrantedAuthority("ROLE_RBAC"));
            } else {
                dbAuthSet.addAll(loadGroupAuthorities(user.getUsername()));
            }

            user.setAuthorities(dbAuthSet);
            return user;
        }

        return user;
    }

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
        buffer.append("        a.status          status");
        buffer.append(" FROM t_rbac_user a WHERE a.username = ?");

        return jdbcTemplate.query(buffer.toString(), (rs, rowNum) -> {
            SecurityUserDetails securityUserDetails = new SecurityUserDetails();
            securityUserDetails.setUserId(rs.getLong("id"));
            securityUserDetails.setUsername(rs.getString("username"));
            securityUserDetails.setPassword(rs.getString("password"));
            securityUserDetails.setRealName(rs.getString("realName"));
            securityUserDetails.setMobile(rs.getString("mobile"));

            // getInt returns 0 for SQL NULL, so failCount and withExpire are never null here, and
            // a NULL with_expire means the account does not expire.
            securityUserDetails.setFailCount(rs.getInt("failCount"));
            securityUserDetails.setLastLoginTime(rs.getTimestamp("lastLoginTime"));

            securityUserDetails.setWithExpire(rs.getInt("withExpire"));
            securityUserDetails.setExpireTime(rs.getDate("expireTime"));

            // The integer status is turned into a string before the yes/no check, so status 1 is
            // compared as "1".
            securityUserDetails.setEnabled(YesNoEnum.isYes(rs.getInt("status") + ""));
            return securityUserDetails;
        }, username);
    }

    private List<GrantedAuthority> loadGroupAuthorities(String username) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(" SELECT  distinct d.id                    id,");
        buffer.append("                  d.code       permissionCode,");
        buffer.append("                  d.name       permissionName");
        buffer.append(" FROM t_rbac_user a,");
        buffer.append("      t_rbac_user_role b,");
        buffer.append("      t_rbac_role_permission c,");
        buffer.append("      t_rbac_permission d");
        buffer.append(" WHERE a.id = b.user_id");
        buffer.append("       and b.role_id = c.role_id");
        buffer.append("       and c.permission_id = d.id");
        // Every link in the chain must have status 1 and the permission must be of type 1.
        // DISTINCT removes duplicates when the same permission is reached through several roles.
        buffer.append("       and a.status = 1 and b.status = 1");
        buffer.append("       and c.status = 1 and d.status = 1 and d.type = 1");
        buffer.append("       and a.username = ?");
        return jdbcTemplate.query(buffer.toString(), (rs, rowNum) -> {
            String permissionCode = rs.getString("permissionCode");
            // The permission code is used as the authority string exactly as stored, with no ROLE_
            // prefix added.
            return new SimpleGrantedAuthority(permissionCode);
        }, username);
    }
}
