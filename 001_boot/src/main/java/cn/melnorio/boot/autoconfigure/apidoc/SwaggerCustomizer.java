package cn.melnorio.boot.autoconfigure.apidoc;

import org.springframework.core.Ordered;

import springfox.documentation.spring.web.plugins.Docket;

/**
 * Swagger 配置定制类，用于定义 swagger Docket 规则
 *
 */
public interface SwaggerCustomizer extends Ordered {

    enum DocType {
        SPRING_MVC,
        JAX_RS
    }

    /**
     * Swagger 分组名称
     *
     * @param docType
     * @return
     */
    default String groupName(DocType docType) {
        // SPRING_MVC maps to "default" to match the resource name SwaggerDefaultResourcesProvider
        // publishes. JAX_RS keeps its enum name. A null docType throws.
        return DocType.SPRING_MVC.name().equals(docType.name()) ? "default" : docType.name();
    }

    /**
     * 自定义 Docket
     *
     * @param docket
     */
    void customize(Docket docket, DocType docType);

}
