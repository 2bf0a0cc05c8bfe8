/*
 * Freemarker directive that writes the current user's granted authority names as one
 * comma-separated string passed through EncodeUtils.encodeBase64. The authorities are read only
 * when the Authentication principal is a UserDetails. When nobody is authenticated, or the
 * principal is something else, an empty string is encoded instead.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker.security;

import cn.melnorio.boot.autoconfigure.security.authentication.SpringSecurityUtils;
import cn.melnorio.boot.autoconfigure.template.freemarker.AbstractFreemarkerTag;
import cn.melnorio.commons.crypto.EncodeUtils;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 获取用户所有权限
 */
public class SecurityAllPermission extends AbstractFreemarkerTag {

	@SuppressWarnings("all")
	@Override
	public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		StringBuilder result = new StringBuilder("");
		if (SpringSecurityUtils.isAuthenticated()) {
			Authentication authentication = SpringSecurityUtils.getAuthentication();
			Object principal = null;
			if (authentication != null) {
				principal = authentication.getPrincipal();
			}
			Collection<? extends GrantedAuthority> authList = null;
			if (principal instanceof UserDetails) {
				authList = ((UserDetails) principal).getAuthorities();
			}
			// Only a non-empty list is joined, so the trailing-comma removal always has a
			// character to delete; for example ROLE_A and ROLE_B build "ROLE_A,ROLE_B," which ends
			// as "ROLE_A,ROLE_B".
			if (authList != null && !authList.isEmpty()) {
				for (GrantedAuthority authority : authList) {
					result.append(authority.getAuthority()).append(",");
				}
				result.deleteCharAt(result.length() - 1);
			}
		}
		env.getOut().write(EncodeUtils.encodeBase64(result.toString()));
	}
}
