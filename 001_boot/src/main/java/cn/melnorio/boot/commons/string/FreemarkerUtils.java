/*
 * Renders FreeMarker template text against a parameter map. It also appends extra template loaders
 * to a Spring-managed FreeMarker configuration, so later template lookups search them too.
 */
package cn.melnorio.boot.commons.string;

import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

public class FreemarkerUtils {
    private static final Logger log = LoggerFactory.getLogger(FreemarkerUtils.class);

    public static String getFreemarkerContent(String message, Map<String, Object> param) throws TemplateException, IOException {
        // With no parameters the text comes back unrendered, so any placeholders stay literal.
        if (param == null || param.isEmpty()) {
            return message;
        }
        // A fresh Configuration is built on each call at the running library's version. The
        // template gets an empty name and is parsed directly from the string.
        Template template = new Template("", new StringReader(message),
                new Configuration(Configuration.getVersion()));
        StringWriter writer = new StringWriter();
        template.process(param, writer);
        String result = writer.toString();
        log.info("Parsing String template -> " + result);
        return result;
    }

    public static void addTemplateLoader(FreeMarkerConfigurer freeMarkerConfigurer, TemplateLoader... templateLoader) {
        Configuration configuration = freeMarkerConfigurer.getConfiguration();
        TemplateLoader oriTemplateLoader = configuration.getTemplateLoader();
        final List<TemplateLoader> oriTemplateLoaderList = new ArrayList<>();

        // An existing multi-loader is flattened into its parts, so the new loader stays one level
        // deep.
        if (oriTemplateLoader instanceof MultiTemplateLoader) {
            MultiTemplateLoader oriMultiTemplateLoader = (MultiTemplateLoader) oriTemplateLoader;
            for (int i = 0; i < oriMultiTemplateLoader.getTemplateLoaderCount(); i++) {
                oriTemplateLoaderList.add(oriMultiTemplateLoader.getTemplateLoader(i));
            }
        } else {
            oriTemplateLoaderList.add(oriTemplateLoader);
        }
        // New loaders go after the existing ones. MultiTemplateLoader tries loaders in order, so
        // an existing template with the same name still wins.
        oriTemplateLoaderList.addAll(Arrays.asList(templateLoader));
        final TemplateLoader[] loadersArray = oriTemplateLoaderList.toArray(new TemplateLoader[oriTemplateLoaderList.size()]);
        configuration.setTemplateLoader(new MultiTemplateLoader(loadersArray));
    }

}
