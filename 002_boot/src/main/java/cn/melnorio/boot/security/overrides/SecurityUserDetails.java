/*
 * Mutable Spring Security user holding one user-table row, filled through setters by
 * WJeeUserDetailService. Account state is worked out from the fields: withExpire and expireTime
 * decide expiry, failCount decides locking, and credentials never expire. Equality and hashing use
 * only the username.
 */
package cn.melnorio.boot.security.overrides;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class SecurityUserDetails implements UserDetails {
    private static final long serialVersionUID = -5769319137904785295L;

    private boolean enabled;
    private Long tenantId;
    private Long userId;
    private String username;
    private String password;
    private String realName;
    private String mobile;
    /**
     * Compared against a fixed limit of 3 in isAccountNonLocked.
     */
    private Integer failCount;
    private Date lastLoginTime;
    /**
     * The value 1 makes the account subject to expireTime; any other value means it never expires.
     */
    private Integer withExpire;
    private Date expireTime;
    /**
     * Stays null unless set; the user service sets it only for enabled, unexpired, unlocked users.
     */
    private Collection<? extends GrantedAuthority> authorities;

    @Override
    public boolean isAccountNonExpired() {
        // withExpire is unboxed, so null throws a NullPointerException. With withExpire 1 and an
        // expireTime of yesterday the result is false; with withExpire 0 it is true whatever
        // expireTime holds.
        return withExpire != 1 || (expireTime != null && expireTime.after(new Date()));
    }

    @Override
    public boolean isAccountNonLocked() {
        // For example, failCount 3 is still unlocked and 4 is locked. This limit does not follow
        // the provider's maxFailTimesToLock setting.
        return failCount == null || failCount <= 3;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public int hashCode() {
        // A null username throws here. Hashing by username keeps this consistent with equals.
        return this.username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityUserDetails)) {
            return false;
        } else {
            SecurityUserDetails details = (SecurityUserDetails) obj;
            // Two instances with the same username are equal even if every other field differs;
            // two null usernames also count as equal.
            return StringUtils.equals(details.getUsername(), this.username);
        }
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setTenantId(final Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setRealName(final String realName) {
        this.realName = realName;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    public void setFailCount(final Integer failCount) {
        this.failCount = failCount;
    }

    public void setLastLoginTime(final Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setWithExpire(final Integer withExpire) {
        this.withExpire = withExpire;
    }

    public void setExpireTime(final Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setAuthorities(final Collection<? extends GrantedAuthority> authorities) {
        this.authorities = authorities;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Long getTenantId() {
        return tenantId;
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
}
