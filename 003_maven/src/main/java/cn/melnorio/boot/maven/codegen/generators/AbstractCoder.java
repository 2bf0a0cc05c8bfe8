/*
 * Base of the per-entity generators: generate() checks that the entity is enabled and then calls
 * the subclass's execute(). In ControllerCoder and EntityCoder, execute() builds parameters
 * through newCoderBaseParamsMap and getParams, renders them with render or renderFront, and writes
 * the result to the path from getFileSavePath. A template comes from a custom file under the
 * project's custom templates path when the generation rules ask for one, and otherwise from a
 * classpath resource under /templates/. Package names and save paths combine the project packages
 * in the shared Context with names supplied by the entity context.
 */
package cn.melnorio.boot.maven.codegen.generators;

import cn.melnorio.boot.maven.codegen.templates.Fronts;
import cn.melnorio.boot.maven.codegen.templates.Templates;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.context.EntityContext;
import cn.melnorio.boot.maven.commons.context.GenerateRules;
import cn.melnorio.boot.maven.commons.context.ProjectContext;
import cn.melnorio.boot.maven.commons.context.TableMetaData;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;
import cn.melnorio.boot.maven.commons.utils.CodeGenUtils;
import cn.melnorio.boot.maven.commons.utils.FreemarkerUtils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 抽象代码生成Generator
 */
public abstract class AbstractCoder {

    /**
     * Classpath folder for the default templates; the leading slash makes getResourceAsStream
     * resolve from the classpath root rather than relative to this class's package.
     */
    private static final String TEMPLATE = "/templates/";

    //实体上下文
    protected EntityContext entityContext;
    //生成规则
    protected GenerateRules generateRules;

    /**
     * entityContext must be non-null, since its generation rules are read here once and kept for
     * the subclasses' execute() checks.
     */
    public AbstractCoder(EntityContext entityContext) {
        this.entityContext = entityContext;
        this.generateRules = entityContext.getGenerateRules();
    }

    //子类实现返回模板参数
    protected abstract Map<String, Object> getParams(Templates template) throws CodeGenException;

    //生成代码
    public void generate() throws CodeGenException {
        // Disabled entities are skipped here as well as in GeneratorFactory, so a coder used on
        // its own still respects the flag.
        if (!entityContext.isEnabled()) {
            return;
        }
        execute();
    }

    /**
     * 子类实现具体代码生成过程
     *
     * @throws CodeGenException
     */
    protected abstract void execute() throws CodeGenException;

    /**
     * 使用Freemarker模板替换模板参数,获取模板内容
     *
     * @param template
     * @param params
     * @return
     * @throws CodeGenException
     */
    protected String render(Templates template, Map<String, Object> params) throws CodeGenException {
        InputStream input = null;
        try {
            GenerateRules generateRules = entityContext.getGenerateRules();
            // The lowercased ORM name is put into the default template name: for ORM "JPA" and
            // getTemplate() value "entity.ftl" the resource is "/templates/jpa_entity.ftl".
            final String ormName = StringUtils.lowerCase(Context.getContext().getModuleContext().getOrm());
            String templateContent = "";
            final String defaultTemplateName = TEMPLATE + ormName + "_" + template.getTemplate();
            //获取自定义模板
            ProjectContext projectContext = Context.getContext().getProjectContext();
            // Custom file paths are formed by plain concatenation, so the custom templates path
            // must end with a file separator.
            final String customTemplateLocation = projectContext.getCustomTemplatesPath();
            // The branches are checked in this order, and the first kind whose custom flag is on
            // wins; a template of any other kind, or one whose flag is off, falls back to the
            // classpath default.
            if (template.isController() && generateRules.isCustomControllerTemplate()) {
                String customTemplateName = generateRules.getCustomControllerTemplateName();
                templateContent = FileUtils.readFileToString(
                        new File(customTemplateLocation + customTemplateName), "utf-8");
            } else if (template.isService() && generateRules.isCustomServiceTemplate()) {
                String customTemplateName = generateRules.getCustomServiceTemplateName();
                templateContent = FileUtils.readFileToString(
                        new File(customTemplateLocation + customTemplateName), "utf-8");
            } else if (template.isDao() && generateRules.isCustomDaoTemplate()) {
                String customTemplateName = generateRules.getCustomDaoTemplateName();
                templateContent = FileUtils.readFileToString(
                        new File(customTemplateLocation + customTemplateName), "utf-8");
            } else if (template.isEntity() && generateRules.isCustomEntityTemplate()) {
                String customTemplateName = generateRules.getCustomEntityTemplateName();
                templateContent = FileUtils.readFileToString(
                        new File(customTemplateLocation + customTemplateName), "utf-8");
            } else if (template.isDomain() && generateRules.isCustomDomainTemplate()) {
                String customTemplateName = generateRules.getCustomDomainTemplateName();
                templateContent = FileUtils.readFileToString(
                        new File(customTemplateLocation + customTemplateName), "utf-8");
            } else {
                input = AbstractCoder.class.getResourceAsStream(defaultTemplateName);
                // A missing resource yields an empty template string, which is still passed to
                // Freemarker instead of raising an error here.
                templateContent = input == null ? "" : IOUtils.toString(input, "utf-8");
            }
            return FreemarkerUtils.getFreemarkerContent(templateContent, params);
        } catch (CodeGenException e) {
            // A CodeGenException from rendering passes through unchanged; any other failure, such
            // as an unreadable custom file, is wrapped with a render-failure message.
            throw e;
        } catch (Exception e) {
            throw new CodeGenException("模板渲染失败", e);
        } finally {
            // Only the classpath stream needs closing here; readFileToString opens and closes its
            // own file.
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * 使用Freemarker模板替换模板参数,获取模板内容
     *
     * @param front
     * @param params
     * @return
     * @throws CodeGenException
     */
    protected String renderFront(Fronts front, Map<String, Object> params) throws CodeGenException {
        InputStream input = null;
        try {
            ProjectContext projectContext = Context.getContext().getProjectContext();
            GenerateRules generateRules = entityContext.getGenerateRules();
            String templateContent = "";
            // Front templates carry no ORM prefix: a getTemplate() value of "list.html" resolves
            // to "/templates/list.html".
            final String defaultTemplateName = TEMPLATE + front.getTemplate();
            final String customTemplateLocation = projectContext.getCustomTemplatesPath();
            // The default is used when the custom flag for this front kind is off. If front is
            // neither H5 nor JS, no branch matches and an empty template is rendered.
            if ((front.isH5() && !generateRules.isCustomH5Template())
                    || (front.isJS() && !generateRules.isCustomJsTemplate())) {
                input = AbstractCoder.class.getResourceAsStream(defaultTemplateName);
                templateContent = input == null ? "" : IOUtils.toString(input, "utf-8");
            } else if (front.isH5() && generateRules.isCustomH5Template()) {
                String customTemplateName = generateRules.getCustomH5TemplateName();
                templateContent = FileUtils.readFileToString(
                        new File(customTemplateLocation + customTemplateName), "utf-8");
            } else if (front.isJS() && generateRules.isCustomJsTemplate()) {
                String customTemplateName = generateRules.getCustomJsTemplateName();
                templateContent = FileUtils.readFileToString(
                        new File(customTemplateLocation + customTemplateName), "utf-8");
            }
            return FreemarkerUtils.getFreemarkerContent(templateContent, params);
        } catch (CodeGenException e) {
            throw e;
        } catch (Exception e) {
            throw new CodeGenException("Front模板渲染失败", e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * 获取基本参数列表
     *
     * @param template
     * @return
     */
    protected Map<String, Object> newCoderBaseParamsMap(Templates template) {
        // A new map is built on each call, so subclasses can add their own keys without affecting
        // other templates.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("modelPrefix", entityContext.getPrefix());
        paramMap.put("modelSuffix", entityContext.getSuffix());
        paramMap.put("domainSuffix", Templates.DOMAIN.getSuffix());
        paramMap.put("modelDesc", entityContext.getDesc());
        paramMap.put("module", StringUtils.lowerCase(entityContext.getModulePackage()));
        paramMap.put("submodule", StringUtils.lowerCase(entityContext.getSubPackage()));
        TableMetaData keyMetaData = entityContext.getKeyMetaData();
        // Without key metadata, the key is reported as not auto-increment and typed as Long.
        // Otherwise the simple class name is used, so java.lang.Integer becomes "Integer".
        paramMap.put("keyAutoIncrement", keyMetaData != null && keyMetaData.isAutoCrement());
        paramMap.put("keyType", keyMetaData != null ? keyMetaData.getJavaTypeClass().getSimpleName() : "Long");
        // The time is formatted on each call, so files rendered in one run can carry different
        // timestamps.
        paramMap.put("currentDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Kinds other than these five, such as the mapper, get no classPackage because
        // getPackageJavaName has no package for them.
        if (template.isController() || template.isService() || template.isDao() || template.isEntity() || template.isDomain()) {
            // withName is false here, whereas getFileSavePath passes true to get the name it turns
            // into a file path.
            paramMap.put("classPackage", getPackageJavaName(template, false));
        }
        return paramMap;
    }

    /**
     * 获取类路径
     *
     * @param type
     * @param withName
     * @return
     */
    protected String getPackageJavaName(Templates type, boolean withName) {
        // Each layer kind takes its sub-package from the project context (web, service, dao,
        // domain or entity), and the entity context builds the rest. The result is prefixed with
        // the project package and a dot.
        ProjectContext projectContext = Context.getContext().getProjectContext();
        if (type.isController()) {
            String mvcPackage = projectContext.getWebPackage();
            String entityCodeName = entityContext.getEntityCodeGenInfoByTemplate(type, mvcPackage, withName, false);
            return projectContext.getProjectPackage() + "." + entityCodeName;
        } else if (type.isService()) {
            String mvcPackage = projectContext.getServicePackage();
            String entityCodeName = entityContext.getEntityCodeGenInfoByTemplate(type, mvcPackage, withName, false);
            return projectContext.getProjectPackage() + "." + entityCodeName;
        } else if (type.isDao()) {
            String mvcPackage = projectContext.getDaoPackage();
            String entityCodeName = entityContext.getEntityCodeGenInfoByTemplate(type, mvcPackage, withName, false);
            return projectContext.getProjectPackage() + "." + entityCodeName;
        } else if (type.isDomain()) {
            String mvcPackage = projectContext.getDomainPackage();
            String entityCodeName = entityContext.getEntityCodeGenInfoByTemplate(type, mvcPackage, withName, false);
            return projectContext.getProjectPackage() + "." + entityCodeName;
        } else if (type.isEntity()) {
            String mvcPackage = projectContext.getEntityPackage();
            String entityCodeName = entityContext.getEntityCodeGenInfoByTemplate(type, mvcPackage, withName, false);
            return projectContext.getProjectPackage() + "." + entityCodeName;
        }
        // Reached for any kind outside these five, such as the mapper, whose location
        // getFileSavePath computes separately.
        return null;
    }

    /**
     * 获取文件保存路径
     *
     * @param type
     * @return
     */
    protected String getFileSavePath(Templates type) {
        ProjectContext projectContext = Context.getContext().getProjectContext();
        // Mapper files go under the resources path and the MyBatis location with no package.
        // Nothing is inserted between the parts, so the configured paths must supply the
        // separators.
        if (type.isMapper()) {
            String mapperFile = entityContext.getEntityCodeGenInfoByTemplate(type, null, true, false);
            return projectContext.getSrcResourcesPath() + projectContext.getMybatisLocation() + mapperFile + type.getFileSuffix();
        } else {
            String srcLocation = projectContext.getSrcJavaPath();
            String packgeName = getPackageJavaName(type, true);
            // Other kinds turn the dotted, fully qualified class name into a path under the Java
            // source root and append the kind's file suffix.
            return srcLocation + CodeGenUtils.package2Path(packgeName) + type.getFileSuffix();
        }
    }

    /**
     * 空格补全
     *
     * @param value
     * @param size
     * @return
     */
    protected String lpadBlank(String value, int size) {
        // Pads value on the left with spaces up to size, using CodeGenUtils.lpad.
        return CodeGenUtils.lpad(value, size, " ");
    }

}
