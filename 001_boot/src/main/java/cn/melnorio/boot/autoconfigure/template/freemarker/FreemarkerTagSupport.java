/*
 * Base for FreeMarker directives. Subclasses implement execute from TemplateDirectiveModel and use
 * these helpers to read parameters as text and to reach the servlet request that Spring's
 * RequestContextHolder binds to the rendering thread.
 */
package cn.melnorio.boot.autoconfigure.template.freemarker;

import freemarker.template.TemplateDirectiveModel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 标签抽象类，实现TemplateDirectiveModel，执行模板标签注册
 */
public abstract class FreemarkerTagSupport implements TemplateDirectiveModel {
    /**
     * Logger日志记录Log
     */
    protected Logger logger = LoggerFactory.getLogger(FreemarkerTagSupport.class);

    /**
     * 换行符
     */
    protected static final String WRAP_LINE = "\r\n";

    /**
     * 从前端传入的参数中获取参数值
     *
     * @param params 参数集合
     * @param code   参数名
     * @return 参数值
     */
    protected String getParams(Map<?, ?> params, String code) {
        // Returns null without a lookup when the map is null or empty or the name is blank, and
        // also when the name is absent. A present value is turned into text with toString().
        if (params == null || params.isEmpty() || StringUtils.isBlank(code)) {
            return null;
        }
        Object result = params.get(code);
        return result == null ? null : result.toString();
    }

    /**
     * 封装获取HttpServletRequest
     *
     * @return HttpServletRequest
     */
    protected HttpServletRequest getRequest() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so these helpers only work while rendering inside a request. The cast assumes
        // servlet request attributes.
        RequestAttributes reqAttributes = RequestContextHolder.currentRequestAttributes();
        ServletRequestAttributes attr = (ServletRequestAttributes) reqAttributes;
        return attr.getRequest();
    }

    /**
     * 获取应用名
     *
     * @return 当前应用名
     */
    protected String getContextPath() {
        // Uses the same lookup as getRequest. The servlet API gives an empty string for an
        // application deployed at the root.
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = attr.getRequest();
        return request.getContextPath();
    }

    /**
     * 获取参数内的值
     *
     * @param params 所有参数
     * @param code   参数代码
     * @return 参数内的值
     */
    protected String getParam(Map params, String code) {
        // Unlike getParams, it does no null, empty or blank checks, so the map must not be null.
        return params.get(code) != null ? params.get(code).toString() : null;
    }
}
