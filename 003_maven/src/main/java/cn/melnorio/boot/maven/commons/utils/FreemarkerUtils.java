/*
 * Renders FreeMarker templates into strings. One method takes the template source directly, and
 * another loads a named template from the classpath folder /templates. Both render through one
 * shared helper that writes into a StringWriter.
 */
package cn.melnorio.boot.maven.commons.utils;

import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

/**
 * Renders FreeMarker templates given as text or bundled under /templates.
 */
public class FreemarkerUtils {

    public static String getFreemarkerContent(String message, Map<String, Object> param) throws CodeGenException {
        try {
            // The template is parsed from the given text with an empty name under a new
            // Configuration on every call. Any parse or render failure is rethrown as a
            // CodeGenException.
            Template template = new Template("", new StringReader(message), new Configuration(Configuration.VERSION_2_3_32));
            return process(template, param);
        } catch (Exception e) {
            throw new CodeGenException("模板解析失败", e);
        }
    }

    /**
     * Templates are looked up through this class's class loader under /templates and read as
     * UTF-8. Unlike the text variant, failures propagate unwrapped.
     */
    public static String getFreemarkerContentByTemplate(String templateName, Map<String, Object> param) throws Exception {
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);
        configuration.setClassForTemplateLoading(FreemarkerUtils.class, "/templates");
        configuration.setDefaultEncoding("utf-8");
        return process(configuration.getTemplate(templateName), param);
    }

    private static String process(Template template, Map<String, Object> param) throws Exception {
        StringWriter writer = new StringWriter();
        // The whole output is buffered in memory, then returned as one string.
        template.process(param, writer);
        return writer.toString();
    }
}
