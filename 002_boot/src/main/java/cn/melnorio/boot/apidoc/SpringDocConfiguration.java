/*
 * Configures springdoc OpenAPI groups when GroupedOpenApi is on the classpath. It provides a
 * default Info built from the application name, a "default" group, and one extra group for each
 * configured name. Every group keeps only methods marked @Operation and routes each one by the
 * @GroupedTag on its declaring class. The extra groups are registered through SpringUtils while
 * the default group bean is being created.
 */
package cn.melnorio.boot.apidoc;

import cn.melnorio.boot.WJeeProperties;
import cn.melnorio.boot.context.SpringUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springdoc.core.GroupedOpenApi;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(GroupedOpenApi.class)
@EnableConfigurationProperties(WJeeProperties.class)
public class SpringDocConfiguration {

    /**
     * Skipped when any Info bean already exists, so an application can supply its own title and
     * version.
     */
    @Bean
    @ConditionalOnMissingBean(Info.class)
    public Info getDefaultDocInfo() {
        String appName = SpringUtils.getAppName();
        return new Info()
                .contact(new Contact().name(appName))
                .title("【" + appName + "】文档管理系统")
                .description("【" + appName + "】系统API文档集中管理")
                .version("1.0.0");
    }

    /**
     * Created unless wjee.doc.init-default-group is set to something other than "true". When it is
     * skipped, no extra groups are registered either, because initExtGroup runs only from here.
     */
    @Bean
    @ConditionalOnProperty(prefix = "wjee", name = "doc.init-default-group", havingValue = "true", matchIfMissing = true)
    public GroupedOpenApi defaultApplicationGroup(WJeeProperties properties, Info info) {
        GroupedOpenApi defaultGroup = GroupedOpenApi.builder().group("default")
                .addOpenApiCustomiser(openApi -> openApi.info(info))
                .addOpenApiMethodFilter(method -> {
                    boolean isOperation = method.isAnnotationPresent(Operation.class);
                    if (!isOperation) {
                        return false;
                    }

                    Class<?> clz = method.getDeclaringClass();

                    // Untagged classes go to the default group only.
                    if (!clz.isAnnotationPresent(GroupedTag.class)) {
                        return true;
                    }
                    GroupedTag annotation = clz.getAnnotation(GroupedTag.class);
                    // Case-insensitive, so a tag of "Default" also matches.
                    return "default".equalsIgnoreCase(annotation.group());
                }).build();

        // A null list becomes empty, and distinct() drops exact repeats. For example,
        // ["admin","admin","App"] yields two groups. Names that differ only in case stay separate.
        List<String> extGroups = Optional.ofNullable(properties.getDoc().getExtGroups()).orElse(new ArrayList<>())
                .stream().distinct().collect(Collectors.toList());
        extGroups.forEach(group -> this.initExtGroup(group, info));
        return defaultGroup;
    }


    /**
     * Registers the group under groupName + "GroupedOpenApi", so "admin" becomes
     * "adminGroupedOpenApi". Any exception during building or registering is dropped, and the
     * remaining groups still go ahead.
     */
    private void initExtGroup(String groupName, Info info) {
        try {
            GroupedOpenApi groupApi = GroupedOpenApi.builder().group(groupName)
                    .addOpenApiCustomiser(openApi -> openApi.info(info))
                    .addOpenApiMethodFilter(method -> {
                        boolean isOperation = method.isAnnotationPresent(Operation.class);
                        if (!isOperation) {
                            return false;
                        }
                        Class<?> clz = method.getDeclaringClass();
                        if (!clz.isAnnotationPresent(GroupedTag.class)) {
                            // Unlike the default filter, this one excludes classes that have no
                            // @GroupedTag.
                            return false;
                        }
                        GroupedTag annotation = clz.getAnnotation(GroupedTag.class);
                        // Matching ignores case, so a tag of "ADMIN" joins the group "admin".
                        return annotation.group().equalsIgnoreCase(groupName);
                    }).build();
            SpringUtils.registerBean(groupName + "GroupedOpenApi", groupApi);
        } catch (Exception ignored) {
        }
    }

}
