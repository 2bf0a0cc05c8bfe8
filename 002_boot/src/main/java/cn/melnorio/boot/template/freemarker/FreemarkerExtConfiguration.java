/*
 * Extends the FreeMarker setup made by Spring Boot's FreeMarker auto-configuration in servlet web
 * applications. The nested tag configuration builds the image tag and a hash that gathers every
 * SpringFreemarkerTag bean. After injection, the second nested configuration publishes that hash
 * as a shared FreeMarker variable. When WJeeTemplateLoader beans exist, it also rebuilds the
 * template loader chain so those beans are asked for any template the existing loaders cannot
 * find. Both steps run once from the post-construct hook, shared variable first and loader chain
 * second.
 */
package cn.melnorio.boot.template.freemarker;

import cn.melnorio.boot.template.content.WJeeTemplateLoader;
import cn.melnorio.boot.template.freemarker.loader.DynamicTemplateLoader;
import cn.melnorio.boot.template.freemarker.tags.ImgTag;
import cn.melnorio.boot.template.freemarker.tags.SpringFreemarkerHash;
import cn.melnorio.boot.template.freemarker.tags.SpringFreemarkerTag;
import cn.melnorio.commons.collection.CollectionUtils;

import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.servlet.Servlet;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.freemarker.FreeMarkerAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.ui.freemarker.FreeMarkerConfigurationFactory;

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnClass({Servlet.class, freemarker.template.Configuration.class, FreeMarkerConfigurationFactory.class})
// 所有的FreeMarkerVariable配置都应该在FreeMarkerAutoConfiguration配置之后！
@AutoConfigureAfter(value = {FreeMarkerAutoConfiguration.class})
public class FreemarkerExtConfiguration {


  @Configuration
  public static class TagsConfiguration {
    @Bean
    public ImgTag getImgTag() {
      return new ImgTag();
    }

    @Bean
    public SpringFreemarkerHash getWJeeFreemarkerHash(ObjectProvider<List<SpringFreemarkerTag>> tagsProvider) {
      // getIfAvailable yields null when no SpringFreemarkerTag bean exists; the hash fills itself
      // later in its own afterPropertiesSet.
      return new SpringFreemarkerHash(tagsProvider.getIfAvailable());
    }
  }

  @Configuration
  @AutoConfigureAfter(value = TagsConfiguration.class)
  public static class FreeMarkerExtConfig {
    @Autowired
    private freemarker.template.Configuration configuration;
    @Autowired(required = false)
    private ObjectProvider<List<WJeeTemplateLoader>> providers;
    /**
     * Optional: when absent, addCustomTags returns without registering anything.
     */
    @Autowired(required = false)
    private SpringFreemarkerHash springFreemarkerHash;

    @PostConstruct
    public void afterPropertiesSet() {
      addCustomTags();
      addTemplateLoader();
    }

    private void addCustomTags() {
      try {
        if (springFreemarkerHash == null) {
          return;
        }
        // Templates reach the tags through the hash's namespace, e.g. <@wjee.image
        // path="/a.png"/>; any exception here is swallowed, so a failure leaves the tags
        // unregistered without stopping startup.
        configuration.setSharedVariable(springFreemarkerHash.getNs(), springFreemarkerHash);
      } catch (Exception e) {
        // do nothing
      }
    }

    private void addTemplateLoader() {
      try {
        List<WJeeTemplateLoader> loaders = providers.getIfAvailable();
        // With no loader beans the configured loader chain stays untouched.
        if (CollectionUtils.isEmpty(loaders)) {
          return;
        }

        List<TemplateLoader> templateLoaderList = new ArrayList<>();
        TemplateLoader oriTemplateLoader = configuration.getTemplateLoader();
        // A composite loader is flattened into its children so the new composite is not nested;
        // e.g. an original composite of two loaders becomes a new one of three, with the dynamic
        // loader third.
        if (oriTemplateLoader instanceof MultiTemplateLoader) {
          MultiTemplateLoader oriMultiTemplateLoader = (MultiTemplateLoader) oriTemplateLoader;
          for (int i = 0; i < oriMultiTemplateLoader.getTemplateLoaderCount(); i++) {
            templateLoaderList.add(oriMultiTemplateLoader.getTemplateLoader(i));
          }
        } else {
          templateLoaderList.add(oriTemplateLoader);
        }

        DynamicTemplateLoader freeMarkerDbTemplateLoader = new DynamicTemplateLoader(providers);

        // Appended last, so MultiTemplateLoader consults it only after every existing loader fails
        // to find the name.
        templateLoaderList.add(freeMarkerDbTemplateLoader);

        TemplateLoader[] loadersArray = templateLoaderList.toArray(new TemplateLoader[0]);

        // Only BeansException is caught here; other failures propagate out of the post-construct
        // hook.
        configuration.setTemplateLoader(new MultiTemplateLoader(loadersArray));
      } catch (BeansException e) {
        // do nothing
      }
    }
  }
}
