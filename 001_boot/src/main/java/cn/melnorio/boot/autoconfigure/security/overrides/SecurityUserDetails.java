/*
 * Holds a Spring Security user loaded from the RBAC user table. The account-state methods work out
 * expiry and locking from the stored fields, and equality and hashing depend only on the username.
 * WJeeUserDetailService fills the fields and later sets the authorities.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityMenus;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class SecurityUserDetails implements UserDetails {
    private static final long serialVersionUID = -5769319137904785295L;

    private boolean enabled;
    private Long userId;
    private String username;
    private String password;
    private String realName;
    private String mobile;
    private Integer failCount;
    private Date lastLoginTime;

    /**
     * The value 1 marks an account that can expire, and only then is expireTime consulted.
     */
    private Integer withExpire;
    private Date expireTime;

    /**
     * Left unset until the user detail service assigns authorities, and that happens only for
     * active accounts.
     */
    private Collection<? extends GrantedAuthority> authorities;

    private SecurityMenus securityMenus;

    @Override
    public boolean isAccountNonExpired() {
        // An account flagged with 1 is non-expired only while expireTime is still in the future,
        // and a null expireTime counts as expired. Any other flag value never expires.
        return withExpire != 1 || (expireTime != null && expireTime.after(new Date()));
    }

    @Override
    public boolean isAccountNonLocked() {
        // The threshold here is fixed at 3 and does not depend on the provider's setting:
        // failCount 3 is still unlocked, 4 is locked, and null counts as unlocked.
        return failCount == null || failCount <= 3;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        // Credentials are never reported as expired.
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses only the username, consistent with equals. Two instances with the same
        // username but different userIds are treated as the same user in sets and maps.
        return this.username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityUserDetails)) {
            return false;
        }
        SecurityUserDetails details = (SecurityUserDetails) obj;
        // Uses a null-safe comparison, so two instances with null usernames compare equal here.
        return StringUtils.equals(details.getUsername(), this.username);
    }

    //==========================================setter===========================================================

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setFailCount(Integer failCount) {
        this.failCount = failCount;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setWithExpire(Integer withExpire) {
        this.withExpire = withExpire;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setAuthorities(Collection<? extends GrantedAuthority> authorities) {
        this.authorities = authorities;
    }

    //==========================================getter===========================================================

    public boolean isEnabled() {
        return enabled;
    }

    public Long getUserId() {
        return userId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getRealName() {
        return realName;
    }

    public String getMobile() {
        return mobile;
    }

    public Integer getFailCount() {
        return failCount;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public Integer getWithExpire() {
        return withExpire;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    public SecurityMenus getSecurityMenus() {
        return securityMenus;
    }

    public void setSecurityMenus(SecurityMenus securityMenus) {
        this.securityMenus = securityMenus;
    }
}
