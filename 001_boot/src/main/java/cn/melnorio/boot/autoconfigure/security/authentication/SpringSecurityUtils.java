/*
 * Static helpers that read the Spring Security context of the calling thread and the HTTP session.
 * Everything starts from getAuthentication. getCurrentUser turns the principal into a username,
 * and isLogin, isAnonymous and isAuthenticated are built on that name. getUserDetails narrows the
 * principal to SecurityUserDetails, which feeds the menu builders and the no-argument isRbacAdmin.
 * The session helpers keep the last authentication exception and the login image code. The
 * image-code key and the RBAC user list are looked up on each call from the WJeeProperties bean
 * obtained through SpringContextUtils.
 */
package cn.melnorio.boot.autoconfigure.security.authentication;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.security.overrides.RandomAuthenticationException;
import cn.melnorio.boot.autoconfigure.security.overrides.SecurityUserDetails;
import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityMenus;
import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityMenusAccordion;
import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityMenusAccordionTree;
import cn.melnorio.boot.autoconfigure.web.SpringContextUtils;
import cn.melnorio.boot.commons.string.ParameterUtils;
import cn.melnorio.commons.collection.CollectionUtils;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.WebAttributes;
import org.springframework.util.Assert;

/**
 * Security工具
 *
 */
public class SpringSecurityUtils {

    /**
     * Returns null when the thread's security context holds no authentication, and each helper
     * below treats that as "no user".
     */
    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * 获取当前用户 or userId
     * 返回 String 类型 用户名
     *
     * @return
     */
    public static String getCurrentUser() {
        Authentication authentication = getAuthentication();
        if (authentication == null) {
            return null;
        }
        Object principal = authentication.getPrincipal();
        if (principal == null) {
            return null;
        }
        // A principal that is not UserDetails falls back to its toString(), so a String principal
        // such as "anonymousUser" is returned unchanged; isAnonymous depends on this.
        String username = principal.toString();
        if (principal instanceof UserDetails) {
            username = ((UserDetails) principal).getUsername();
        }
        return username;
    }

    /**
     * Returns null unless the principal is a SecurityUserDetails, so a plain UserDetails principal
     * yields null even when a user is logged in.
     */
    public static SecurityUserDetails getUserDetails() {
        Authentication authentication = getAuthentication();
        if (authentication == null) {
            return null;
        }
        Object principal = authentication.getPrincipal();
        if (!(principal instanceof SecurityUserDetails)) {
            return null;
        }
        return (SecurityUserDetails) authentication.getPrincipal();
    }

    /**
     * 是否有指定权限
     *
     * @param permission
     * @return
     */
    public static boolean hasPermission(String permission) {
        Authentication authentication = getAuthentication();
        if (authentication == null) {
            return false;
        }
        Object principal = authentication.getPrincipal();
        if (principal == null) {
            return false;
        }
        // Stays null for a principal that is not UserDetails, which makes the method return false
        // below.
        Collection<? extends GrantedAuthority> authList = null;
        if (principal instanceof UserDetails) {
            authList = ((UserDetails) principal).getAuthorities();
        }

        if (authList == null || authList.isEmpty()) {
            return false;
        }
        // SimpleGrantedAuthority equality compares the authority string exactly, so "user:add"
        // does not match "USER:ADD" or "user:add " with a trailing space.
        return authList.contains(new SimpleGrantedAuthority(permission));
    }

    /**
     * 用户是否已认证
     *
     * @return
     */
    public static boolean isAuthenticated() {
        return isLogin();
    }

    /**
     * StringUtils.equals is null-safe, so with no authentication and a null argument this returns
     * true.
     */
    public static boolean isCurrentUser(String username) {
        return StringUtils.equals(getCurrentUser(), username);
    }

    /**
     * Checks the current user's granted authorities for ROLE_RBAC, unlike the overload below,
     * which checks a configured list of names.
     */
    public static boolean isRbacAdmin() {
        SecurityUserDetails details = getUserDetails();
        String roleRBAC = "ROLE_RBAC";
        return details != null && details.getAuthorities().contains(new SimpleGrantedAuthority(roleRBAC));
    }

    /**
     * True only when the name is in the comma-separated rbacUserNames property, after it is
     * tokenized into a set; the user's granted authorities are not consulted.
     */
    public static boolean isRbacAdmin(String username) {
        WJeeProperties properties = SpringContextUtils.getBean(WJeeProperties.class);
        String rbacUserNames = properties.getSecurity().getBasic().getRbacUserNames();
        Set<String> rbacUsersSet = CollectionUtils.tokenizeToSet(rbacUserNames, ",");
        return rbacUsersSet.contains(username);
    }

    /**
     * 当前用户是否已登录
     *
     * @return
     */
    public static boolean isLogin() {
        String currentUser = getCurrentUser();
        // Needs a non-blank name that is not "anonymousUser", so anonymous authentication counts
        // as not logged in.
        return StringUtils.isNotBlank(currentUser) && !isAnonymous();
    }

    /**
     * 当前用户是否匿名
     *
     * @return
     */
    public static boolean isAnonymous() {
        // Compares case-insensitively, so "AnonymousUser" also counts as anonymous.
        return StringUtils.equalsIgnoreCase(getCurrentUser(), "anonymousUser");
    }

    /**
     * 获取登录异常信息
     *
     * @return
     */
    public static String getLastExceptionMsg(HttpServletRequest request) {
        // getSession() with no argument returns the existing session or creates one, so this call
        // and the assert never fail for lack of a session.
        HttpSession session = request.getSession();
        Assert.notNull(session, "session can not be null");

        // The cast assumes whatever sits under WebAttributes.AUTHENTICATION_EXCEPTION is an
        // Exception; a missing attribute yields null.
        Exception exception = (Exception) session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
        if (exception == null) {
            return null;
        }
        return getExceptionMsg(exception);
    }

    /**
     * After this, getLastExceptionMsg returns null until a new failure is stored in the session.
     */
    public static void clearLastExceptionMsg(HttpServletRequest request) {
        ParameterUtils.getSession(request).removeAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
    }

    /**
     * Matches on the exact class name, so a subclass of any listed exception gets the default
     * message. At most one branch can match, because the names differ, so the order of the checks
     * does not matter.
     */
    public static String getExceptionMsg(Exception exception) {
        String msg = "登录异常";
        String exceptionClassName = exception.getClass().getName();
        if (StringUtils.equalsIgnoreCase(exceptionClassName, RandomAuthenticationException.class.getName())) {
            msg = "验证码输入有误";
        }
        if (StringUtils.equalsIgnoreCase(exceptionClassName, UsernameNotFoundException.class.getName())) {
            msg = "用户信息不存在, 您暂时无法登录";
        }
        if (StringUtils.equalsIgnoreCase(exceptionClassName, LockedException.class.getName())) {
            msg = "用户被锁定, 您暂时无法登录";
        }
        if (StringUtils.equalsIgnoreCase(exceptionClassName, DisabledException.class.getName())) {
            msg = "用户不可用, 您暂时无法登录";
        }
        if (StringUtils.equalsIgnoreCase(exceptionClassName, CredentialsExpiredException.class.getName())) {
            msg = "用户密码已过期, 您暂时无法登录";
        }
        if (StringUtils.equalsIgnoreCase(exceptionClassName, BadCredentialsException.class.getName())) {
            msg = "用户名或密码输入有误,请核对您的输入！";
        }
        return msg;
    }

    /**
     * Builds one wrapper node per accordion, in the accordion list's order, with the tree list
     * from getAccordionTreeListMap as its children. It returns an empty list when the user is not
     * logged in or has no menus.
     */
    public static List<SecurityMenusAccordionTree> getAllSecurityTreeMenus() {
        List<SecurityMenusAccordionTree> resultList = Lists.newArrayList();
        SecurityUserDetails userDetails = getUserDetails();
        if (!isAuthenticated() || userDetails == null || userDetails.getSecurityMenus() == null) {
            return resultList;
        }

        SecurityMenus securityMenus = userDetails.getSecurityMenus();
        List<SecurityMenusAccordion> accordionList = securityMenus.getSecurityAccordionList();
        if (CollectionUtils.isEmpty(accordionList)) {
            return resultList;
        }
        // 逐个构建手风琴面板下的tree结构
        Map<String, List<SecurityMenusAccordionTree>> menuMap = securityMenus.getAccordionTreeListMap();
        for (SecurityMenusAccordion accordion : accordionList) {
            SecurityMenusAccordionTree accordionMenu = new SecurityMenusAccordionTree();
            accordionMenu.setId(accordion.getId());
            accordionMenu.setText(accordion.getText());
            // Accordions with no entry in the map are still added, just without children set. For
            // example, accordions A and B with map {A: [t1]} give [A{t1}, B{}].
            if (menuMap != null && menuMap.containsKey(accordion.getId())) {
                accordionMenu.setChildren(menuMap.get(accordion.getId()));
                resultList.add(accordionMenu);
            } else {
                resultList.add(accordionMenu);
            }
        }
        return resultList;
    }

    /**
     * The accordion list is copied into a new list, so adding to or removing from the result
     * leaves the user's SecurityMenus list unchanged; the elements themselves are shared.
     */
    public static List<SecurityMenusAccordion> getAccordions() {
        List<SecurityMenusAccordion> accordions = Lists.newArrayList();
        Authentication authentication = getAuthentication();
        Object principal = authentication == null ? null : authentication.getPrincipal();
        if (principal != null && principal instanceof SecurityUserDetails) {
            SecurityMenus securityMenus = ((SecurityUserDetails) principal).getSecurityMenus();
            if (securityMenus != null
                    && securityMenus.getSecurityAccordionList() != null) {
                accordions.addAll(securityMenus.getSecurityAccordionList());
            }
        }
        return accordions;
    }

    /**
     * Returns the tree list stored under accordionId, or an empty list when there is no
     * SecurityUserDetails, no menus or no entry for that id.
     */
    public static List<SecurityMenusAccordionTree> getAccordionTrees(String accordionId) {
        List<SecurityMenusAccordionTree> accordionTrees = Lists.newArrayList();
        Authentication authentication = getAuthentication();
        Object principal = authentication == null ? null : authentication.getPrincipal();
        if (principal != null && principal instanceof SecurityUserDetails) {
            SecurityMenus securityMenus = ((SecurityUserDetails) principal).getSecurityMenus();
            if (securityMenus == null) {
                return accordionTrees;
            }
            Map<String, List<SecurityMenusAccordionTree>> treeMenuMap = securityMenus.getAccordionTreeListMap();
            if (treeMenuMap != null && !treeMenuMap.isEmpty() && treeMenuMap.containsKey(accordionId)) {
                accordionTrees.addAll(treeMenuMap.get(accordionId));
            }
        }
        return accordionTrees;
    }

    /**
     * 将登陆验证码设置到session
     *
     * @param request
     * @param value
     */
    public static void setLoginImgRandomSession(HttpServletRequest request, String value) {
        // Reads the session key from configuration on every call, so this and
        // getLoginImgRandomSessionValue always use the same key.
        WJeeProperties properties = SpringContextUtils.getBean(WJeeProperties.class);
        String key = properties.getSecurity().getBasic().getLoginImageRandomSessionKey();
        ParameterUtils.setSessionValue(request, key, value);
    }

    /**
     * 获取登陆验证码在session中存储的值
     *
     * @param request
     * @return
     */
    public static String getLoginImgRandomSessionValue(HttpServletRequest request) {
        // Must use the same configured key as setLoginImgRandomSession, or the stored code cannot
        // be found.
        WJeeProperties properties = SpringContextUtils.getBean(WJeeProperties.class);
        String key = properties.getSecurity().getBasic().getLoginImageRandomSessionKey();
        return ParameterUtils.getSessionValue(request, key);
    }

}
