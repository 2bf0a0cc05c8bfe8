/*
 * Freemarker directive that reads one named property of the logged-in user's details object and
 * writes it HTML-escaped into the template output.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker.security;

import cn.melnorio.boot.autoconfigure.security.authentication.SpringSecurityUtils;
import cn.melnorio.boot.autoconfigure.template.freemarker.AbstractFreemarkerTag;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateModel;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * 获取登录用户的Security属性
 * 例如 username,realName,mobile等
 * Example: <@authentication property="mobile" />
 *
 */
public class SecurityAuthentication extends AbstractFreemarkerTag {

	public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) {
		String property = getParams(params, "property");
		// Nothing is written when the property name is blank or no user is authenticated.
		if (StringUtils.isBlank(property) || !SpringSecurityUtils.isAuthenticated()) {
			return;
		}
		// Any exception from the lookup or the write is caught and dropped, so an unknown property
		// name renders as nothing instead of failing the template.
		try {
			// Reads the property through its bean getter, e.g. "mobile" calls getMobile(), and
			// writes it HTML-escaped.
			String value = BeanUtils.getProperty(SpringSecurityUtils.getUserDetails(), property);
			env.getOut().write(HtmlUtils.htmlEscape(value));
		} catch (Exception e) {
		}
	}

}
