/*
 * Supplies the Swagger UI with two resources, one per SwaggerCustomizer.DocType, on the Swagger
 * 2.0 spec. Spring MVC docs stay at /v2/api-docs, while the JAX_RS group is served under the
 * Jersey application path read from the Environment.
 */
package cn.melnorio.boot.autoconfigure.apidoc;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.commons.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

import springfox.documentation.swagger.web.SwaggerResource;
import springfox.documentation.swagger.web.SwaggerResourcesProvider;

/**
 * 默认 Swagger Resources Provider
 *
 */
public class SwaggerDefaultResourcesProvider implements SwaggerResourcesProvider {

    private WJeeProperties properties;
    private Environment environment;

    SwaggerDefaultResourcesProvider(WJeeProperties properties, Environment environment) {
        this.properties = properties;
        this.environment = environment;
    }

    @Override
    public List<SwaggerResource> get() {
        Assert.notNull(properties, "properties can't be null");
        List<SwaggerResource> resources = new ArrayList<>();
        // Resource names match SwaggerCustomizer.groupName: "default" for SPRING_MVC and the enum
        // name for JAX_RS.
        resources.add(swaggerResource("default", SwaggerCustomizer.DocType.SPRING_MVC));
        resources.add(swaggerResource(SwaggerCustomizer.DocType.JAX_RS.name(), SwaggerCustomizer.DocType.JAX_RS));
        return resources;
    }

    /**
     * 构建 swagger 资源信息
     *
     * @return
     */
    private SwaggerResource swaggerResource(String name, SwaggerCustomizer.DocType docType) {
        SwaggerResource swaggerResource = new SwaggerResource();
        swaggerResource.setName(name);
        swaggerResource.setLocation("/v2/api-docs");
        // Read each time a resource is built. For example, with spring.jersey.application-path set
        // to /api, the JAX_RS location becomes /api/swagger.json.
        String restLocation = StringUtils.getValue(environment.getProperty("spring.jersey.application-path"));
        // Only the JAX_RS resource replaces the /v2/api-docs location set above.
        if (SwaggerCustomizer.DocType.JAX_RS.name().equals(docType.name())) {
            swaggerResource.setLocation(restLocation + "/swagger.json");
        }
        swaggerResource.setSwaggerVersion("2.0");
        return swaggerResource;
    }
}
