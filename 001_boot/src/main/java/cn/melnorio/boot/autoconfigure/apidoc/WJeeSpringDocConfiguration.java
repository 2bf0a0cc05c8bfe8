/*
 * Publishes SpringDoc metadata whenever GroupedOpenApi is on the classpath: a group named after
 * the application that holds only @Operation-annotated handler methods, and a base OpenAPI
 * document. Both take their Info from getDefaultInfo, which merges the doc settings held in
 * WJeeProperties with the application name.
 */
package cn.melnorio.boot.autoconfigure.apidoc;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.commons.lang.StringUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;

import org.springdoc.core.GroupedOpenApi;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: SpringDoc Configuration
 **/
@Configuration
@EnableConfigurationProperties(value = WJeeProperties.class)
@ConditionalOnClass({GroupedOpenApi.class})
public class WJeeSpringDocConfiguration {

    // Created by default; setting wjee.doc.init-group to anything but true drops the group, while
    // the base OpenAPI bean stays.
    @Bean
    @ConditionalOnProperty(prefix = "wjee", name = "doc.init-group", havingValue = "true", matchIfMissing = true)
    public GroupedOpenApi defaultApplicationGroup(WJeeProperties wJeeProperties,
                                                  @Value("${spring.application.name:application}") String applicationName) {
        // The method filter keeps only handlers carrying @Operation, so an endpoint without it is
        // left out of this group.
        return GroupedOpenApi.builder()
                .group(applicationName)
                .addOpenApiCustomiser(openApi -> openApi.info(getDefaultInfo(wJeeProperties, applicationName)))
                .addOpenApiMethodFilter(method -> method.isAnnotationPresent(Operation.class))
                .build();
    }


    // Registered with no property condition, and shares the same Info as the group. Without
    // spring.application.name both use "application", Spring Boot's own default name.
    @Bean
    public OpenAPI defaultOpenApi(WJeeProperties wJeeProperties, @Value("${spring.application.name:application}") String applicationName) {
        return new OpenAPI()
                .info(getDefaultInfo(wJeeProperties, applicationName));
    }

    // Builds a new Info on each call, so the group customizer and the base document get equal but
    // separate objects, and editing one leaves the other alone.
    private Info getDefaultInfo(WJeeProperties wJeeProperties, String applicationName) {
        String capitalizedName = StringUtils.capitalize(applicationName);

        WJeeProperties.Doc doc = wJeeProperties.getDoc();
        // Title and description carry the capitalized name inside 【】 brackets, while summary holds
        // the bare description. Contact name and email are resolved from the doc properties, with
        // the application name passed as the second value.
        return new Info()
                .title("【" + capitalizedName + "】" + doc.getTitle())
                .description("【" + capitalizedName + "】" + doc.getDescription())
                .summary(doc.getDescription())
                .license(new License().url(doc.getLicenseUrl()).name(doc.getLicense()))
                .contact(new Contact().url(doc.getContactUrl())
                        .name(StringUtils.getValue(doc.getContactName(), applicationName))
                        .email(StringUtils.getValue(doc.getContactEmail(), applicationName)))
                .version(doc.getVersion())
                .termsOfService(doc.getTermsOfServiceUrl());
    }
}
