/*
 * Resolves Thymeleaf templates through a WJeeTemplateLoader instead of from files. The constructor
 * picks one loader from the injected list and stops startup if there is none.
 * computeTemplateResource then asks that loader for the template's text and wraps it as an
 * in-memory resource. Only the template name is used; the owner template, resource name, encoding
 * and attributes are ignored.
 */
package cn.melnorio.boot.template.thymeleaf.resolver;

import cn.melnorio.boot.template.content.WJeeTemplateLoader;
import cn.melnorio.commons.exception.Asserts;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.ObjectProvider;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver;
import org.thymeleaf.templateresource.ITemplateResource;
import org.thymeleaf.templateresource.StringTemplateResource;

/**
 * DynamicTemplateResolver
 *
 */
public class DynamicTemplateResolver extends AbstractConfigurableTemplateResolver {

    /**
     * 自定义模板内容解析
     */
    private final WJeeTemplateLoader dbTemplateLoader;

    public DynamicTemplateResolver(ObjectProvider<List<WJeeTemplateLoader>> providers) {
        // requireNonNull fails when no list bean is available at all. An empty list leaves the
        // field null through orElse, which the check below rejects. With several loaders, only the
        // first in list order is used.
        this.dbTemplateLoader = Objects.requireNonNull(providers.getIfAvailable()).stream().findFirst().orElse(null);
        Asserts.isTrue(dbTemplateLoader != null, "DbResolverMapper missing");
    }

    @Override
    protected ITemplateResource computeTemplateResource(IEngineConfiguration configuration,
                                                        String ownerTemplate,
                                                        String template,
                                                        String resourceName,
                                                        String characterEncoding,
                                                        Map<String, Object> templateResolutionAttributes) {
        // The loader's text is handed to Thymeleaf unchanged, and no character encoding is applied
        // here.
        String output = dbTemplateLoader.getTemplateContent(template);
        return new StringTemplateResource(output);
    }

}
