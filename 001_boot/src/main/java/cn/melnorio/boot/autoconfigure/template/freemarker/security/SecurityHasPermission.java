/*
 * A FreeMarker directive that writes its nested body to the page output only when the tag's
 * permission parameter is present and SpringSecurityUtils.hasPermission grants it. When either
 * check fails it writes nothing.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker.security;

import cn.melnorio.boot.autoconfigure.security.authentication.SpringSecurityUtils;
import cn.melnorio.boot.autoconfigure.template.freemarker.AbstractFreemarkerTag;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

/**
 * 拥有指定权限时输出标签体，如 <@wjee.hasPermission permission="user:add">...</@wjee.hasPermission>
 */
public class SecurityHasPermission extends AbstractFreemarkerTag {

	@SuppressWarnings("all")
	@Override
	public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
		String permission = this.getParams(params, "permission");
		// The && order means the permission lookup runs only for a tag that has a body and a
		// non-null permission, so it is never called with null.
		if (body != null && permission != null && SpringSecurityUtils.hasPermission(permission)) {
			body.render(env.getOut());
		}
	}
}
