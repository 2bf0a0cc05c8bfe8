/*
 * Loads the code generator's config.xml into three parts: database connection, project layout, and
 * module/entity settings. It then publishes the result as a static instance. loadContext builds a
 * fresh object, init parses the XML with dom4j and fills the parts in that order, and only then is
 * the module part's afterProperties run. The static instance is replaced only at the end of a
 * successful init, so getContext returns null, the previous instance or the new one, never a
 * half-filled one. Generation rules are read once at module level and then rebuilt per entity,
 * with optional entity-level overrides.
 */
package cn.melnorio.boot.maven.commons.context;

import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.plexus.util.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Context {

    /**
     * Stays null until a first init completes, and keeps its old value when a later load fails.
     */
    private static Context context = null;

    private ConnectionContext connectionContext;

    private ProjectContext projectContext;

    private ModuleContext moduleContext;

    private Context() {
    }

    /**
     * Main entry point; the new instance is not returned, and callers reach it through getContext.
     * afterProperties runs only after init returns, so it sees all three parts filled, and it is
     * skipped whenever init throws.
     */
    public static void loadContext(String srcLocation, String configLocation) throws CodeGenException {
        Context context = new Context();
        context.init(srcLocation, configLocation);
        context.getModuleContext().afterProperties();
    }

    /**
     * Every failure leaves as a CodeGenException. Its own exceptions are rethrown unchanged, while
     * anything else (I/O or parse errors, a NullPointerException from a missing element, the
     * RuntimeException below) is wrapped with the message "Context初始化异常".
     */
    private void init(String srcLocation, String configLocation) throws CodeGenException {
        try {
            // The path is plain string concatenation, so both arguments need trailing separators,
            // e.g. "src/main/resources/" + "codegen/" gives
            // "src/main/resources/codegen/config.xml".
            File configFile = new File(srcLocation + configLocation + "config.xml");
            if (configFile == null || !configFile.exists()) {
                throw new CodeGenException("Config File Not Exists");
            }

            // The whole file is decoded as UTF-8 here, and the parser then reads characters from a
            // StringReader, so the encoding is fixed by this call rather than by the XML
            // declaration.
            String content = FileUtils.fileRead(configFile, "utf-8");
            // 禁止解析外部实体
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(new StringReader(content));

            if (document == null) {
                throw new RuntimeException("document is null");
            }

            Element root = document.getRootElement();
            if (root == null) {
                throw new CodeGenException("配置文件节点[configuration]不正确");
            }

            Element connectionElement = root.element("connection");
            if (connectionElement == null) {
                throw new CodeGenException("数据库连接信息缺失");
            }
            // 连接配置信息处理
            String platform = connectionElement.attributeValue("platform");
            String host = connectionElement.attributeValue("host");
            String port = connectionElement.attributeValue("port");
            String database = connectionElement.attributeValue("database");
            String username = connectionElement.attributeValue("username");
            String password = connectionElement.attributeValue("password");

            // All six connection attributes are mandatory; an empty or whitespace-only value
            // counts as missing, and it stops loading before connectionContext is assigned.
            if (StringUtils.isAnyBlank(platform, host, port, database, username, password)) {
                throw new CodeGenException("数据库连接属性缺失");
            }
            ConnectionContext connectionContext = new ConnectionContext();
            connectionContext.setPlatform(platform);
            connectionContext.setHost(host);
            connectionContext.setPort(port);
            connectionContext.setDatabase(database);
            connectionContext.setUsername(username);
            connectionContext.setPassword(password);
            // Assigned on this instance only; the static reference is not touched until the end of
            // init.
            this.connectionContext = connectionContext;

            // 项目配置信息处理
            Element projectElement = root.element("project");
            // projectElement is used without a null check, so a config with no project element
            // ends in the wrapped generic exception instead of a specific message.
            String projectPackage = projectElement.attributeValue("package");

            String controller = projectElement.attributeValue("web");
            String entity = projectElement.attributeValue("entity");
            String service = projectElement.attributeValue("service");
            String domain = projectElement.attributeValue("domain");
            String dao = projectElement.attributeValue("dao");
            String mybatis = projectElement.attributeValue("mybatis");
            String jsLocation = projectElement.attributeValue("js");
            String h5Location = projectElement.attributeValue("html");

            // Only the base package is required; every other project attribute falls back to a
            // default below, e.g. no dao attribute gives "repository".
            if (StringUtils.isBlank(projectPackage)) {
                throw new CodeGenException("系统包缺失");
            }

            ProjectContext projectContext = new ProjectContext();
            projectContext.setSrcLocation(srcLocation);
            projectContext.setProjectPackage(projectPackage);
            projectContext.setWebPackage(StringUtils.isBlank(controller) ? "web" : controller);
            projectContext.setServicePackage(StringUtils.isBlank(service) ? "service" : service);
            projectContext.setDomainPackage(StringUtils.isBlank(domain) ? "domain" : domain);
            projectContext.setEntityPackage(StringUtils.isBlank(entity) ? "entity" : entity);
            projectContext.setDaoPackage(StringUtils.isBlank(dao) ? "repository" : dao);
            projectContext.setMybatisLocation(StringUtils.isBlank(mybatis) ? "spring/mybatis/" : mybatis);
            projectContext.setHtmlLocation(StringUtils.isBlank(h5Location) ? "templates/" : h5Location);
            projectContext.setJsLocation(StringUtils.isBlank(jsLocation) ? "static/webcontent/js/" : jsLocation);
            // Stores the relative configLocation as passed, not the full path of config.xml.
            projectContext.setConfigLocation(configLocation);
            this.projectContext = projectContext;

            // 模块配置信息处理
            Element moduleElement = root.element("modules");
            // Like the project element, the modules element is required in practice: its absence
            // raises a NullPointerException that becomes the generic init exception.
            String enabled = moduleElement.attributeValue("enabled");
            String orm = moduleElement.attributeValue("orm");
            String readFromDB = moduleElement.attributeValue("read-from-db");
            String generate = moduleElement.attributeValue("generate");

            // The ORM check ignores case, so "mybatis" passes and is stored as "MYBATIS"; an
            // absent value or any other name, such as "hibernate", is rejected.
            if (StringUtils.isBlank(orm) || (!Arrays.asList("JPA", "MYBATIS").contains(StringUtils.upperCase(orm)))) {
                throw new CodeGenException("ORM参数不正确");
            }

            // Called with isOverride false and no base rules, so it returns a new GenerateRules
            // filled from the modules element with the defaults described there.
            GenerateRules moduleGenerateRules = readElementGenerateRules(moduleElement, null, false);

            ModuleContext moduleContext = new ModuleContext();
            // enabled, read-from-db and generate are true only for "true" in any case; absent or
            // any other text gives false.
            moduleContext.setEnabled(StringUtils.equalsIgnoreCase(enabled, "true"));
            moduleContext.setOrm(StringUtils.upperCase(orm));
            moduleContext.setReadFromDB(StringUtils.equalsIgnoreCase(readFromDB, "true"));
            moduleContext.setGenerate(StringUtils.equalsIgnoreCase(generate, "true"));

            // Each entity child becomes one EntityContext, added in document order.
            List<Element> entityList = moduleElement.elements("entity");

            // With no entity children the module context is stored without entities; the
            // assignment after the loop stores the same object again.
            if (entityList == null || entityList.isEmpty()) {
                this.moduleContext = moduleContext;
            } else {
                for (Element entityElement : entityList) {

                    EntityContext entityContext = new EntityContext();
                    String modulePackage = entityElement.attributeValue("module-package");
                    String subPackage = entityElement.attributeValue("sub-package");
                    String table = entityElement.attributeValue("table");
                    String desc = entityElement.attributeValue("desc");
                    String entityPrefix = entityElement.attributeValue("prefix");
                    String entitySuffix = entityElement.attributeValue("suffix");

                    String queryFields = entityElement.attributeValue("query-fields");
                    String entityEnabled = entityElement.attributeValue("enabled");
                    String entityOverride = entityElement.attributeValue("override");

                    // table, desc and prefix are required for every entity. module-package,
                    // sub-package and query-fields are optional and are passed on as
                    // attributeValue returns them, null when absent.
                    if (StringUtils.isAnyBlank(table, desc, entityPrefix)) {
                        throw new CodeGenException("Entity模型参数缺失");
                    }

                    entityContext.setModulePackage(modulePackage);
                    entityContext.setSubPackage(subPackage);
                    entityContext.setTable(table);
                    entityContext.setPrefix(entityPrefix);
                    // Without a suffix attribute every entity uses "Entity", so a prefix "User"
                    // would pair with suffix "Entity".
                    entityContext.setSuffix(StringUtils.isBlank(entitySuffix) ? "Entity" : entitySuffix);
                    entityContext.setDesc(desc);
                    entityContext.setQueryFields(queryFields);
                    // The two flags have opposite defaults: enabled is on unless it is exactly
                    // "false" (any case), while override is off unless it is "true".
                    entityContext.setEnabled(!StringUtils.equalsIgnoreCase(entityEnabled, "false"));
                    entityContext.setOverride(StringUtils.equalsIgnoreCase(entityOverride, "true"));

                    // Each entity gets its own rules object built from the module rules, and any
                    // entity overrides are written to that object, not to moduleGenerateRules.
                    entityContext.setGenerateRules(overrideElementGenerateRules(entityElement, moduleGenerateRules));

                    moduleContext.addEntity(entityContext);
                }

            }

            this.moduleContext = moduleContext;

            // Publishing happens last, after all three parts are set on this instance, which is
            // what keeps a partial load from being visible through getContext.
            context = this;

        } catch (CodeGenException e) {
            // Rethrown as is, so the specific Chinese messages above reach the caller unwrapped.
            throw e;
        } catch (Exception e) {
            throw new CodeGenException("Context初始化异常", e);
        }
    }

    // 根据模块配置和Entity配置，复制一份rules
    private GenerateRules overrideElementGenerateRules(Element entityElement, GenerateRules moduleGenerateRules) throws CodeGenException {
        // Entity overrides apply only when the attribute named override-gernate-rules (spelled
        // that way in the config) is "true" in any case; otherwise the entity keeps the module
        // rules unchanged. The return value of readElementGenerateRules is ignored because in
        // override mode it edits entityGnerateRules in place and returns null.
        GenerateRules entityGnerateRules = new GenerateRules(moduleGenerateRules);
        String overrideRules = entityElement.attributeValue("override-gernate-rules");
        if (StringUtils.equalsIgnoreCase(overrideRules, "true")) {
            readElementGenerateRules(entityElement, entityGnerateRules, true);
        }
        return entityGnerateRules;
    }

    /**
     * Has two modes. With isOverride false, overrideRules is unused and a new rules object is
     * returned. With isOverride true, only non-blank attributes are written into overrideRules,
     * and the method returns null. The custom-template name checks run first in both modes.
     */
    private GenerateRules readElementGenerateRules(Element element, GenerateRules overrideRules, boolean isOverride) throws CodeGenException {
        String withController = element.attributeValue("with-controller");
        String customControllerTpl = element.attributeValue("is-custom-controller-template");
        String customControllerTplName = element.attributeValue("custom-controller-template-name");
        // A custom-template flag needs its name on the same element.
        // is-custom-controller-template="TRUE" without a name throws, even on an entity whose
        // module already supplies a name.
        boolean isCustomControllerTpl = StringUtils.equalsIgnoreCase(customControllerTpl, "true");
        if (isCustomControllerTpl && StringUtils.isBlank(customControllerTplName)) {
            throw new CodeGenException("自定义Controller模板名称缺失");
        }

        String withService = element.attributeValue("with-service");
        String customServiceTpl = element.attributeValue("is-custom-service-template");
        String customServiceTplName = element.attributeValue("custom-service-template-name");
        boolean isCustomServiceTpl = StringUtils.equalsIgnoreCase(customServiceTpl, "true");
        if (StringUtils.equalsIgnoreCase(customServiceTpl, "true") && StringUtils.isBlank(customServiceTplName)) {
            throw new CodeGenException("自定义Service模板名称缺失");
        }

        String withDomain = element.attributeValue("with-domain");
        String customDomainTpl = element.attributeValue("is-custom-domain-template");
        String customDomainTplName = element.attributeValue("custom-domain-template-name");
        boolean isCustomDomainTpl = StringUtils.equalsIgnoreCase(customDomainTpl, "true");
        if (isCustomDomainTpl && StringUtils.isBlank(customDomainTplName)) {
            throw new CodeGenException("自定义Domain模板名称缺失");
        }

        String withEntity = element.attributeValue("with-entity");
        String customEntityTpl = element.attributeValue("is-custom-entity-template");
        String customEntityTplName = element.attributeValue("custom-entity-template-name");
        // with-create-info is read here with the entity settings and follows an opt-in rule,
        // unlike the with-* flags.
        String withCreateInfo = element.attributeValue("with-create-info");
        boolean isCustomEntityTpl = StringUtils.equalsIgnoreCase(customEntityTpl, "true");
        if (isCustomEntityTpl && StringUtils.isBlank(customEntityTplName)) {
            throw new CodeGenException("自定义Entity模板名称缺失");
        }

        String withMybatis = element.attributeValue("with-mybatis");
        String withDao = element.attributeValue("with-dao");
        String customDaoTpl = element.attributeValue("is-custom-dao-template");
        String customDaoTplName = element.attributeValue("custom-dao-template-name");
        boolean isCustomDaoTpl = StringUtils.equalsIgnoreCase(customDaoTpl, "true");
        if (isCustomDaoTpl && StringUtils.isBlank(customDaoTplName)) {
            throw new CodeGenException("自定义Entity模板名称缺失");
        }

        String withH5 = element.attributeValue("with-h5");
        String customH5Tpl = element.attributeValue("is-custom-h5-template");
        String customH5TplName = element.attributeValue("custom-h5-template-name");
        boolean isCustomH5Tpl = StringUtils.equalsIgnoreCase(customH5Tpl, "true");
        if (isCustomH5Tpl && StringUtils.isBlank(customH5TplName)) {
            throw new CodeGenException("自定义H5模板名称缺失");
        }

        String withJs = element.attributeValue("with-js");
        String customJsTpl = element.attributeValue("is-custom-js-template");
        String customJsTplName = element.attributeValue("custom-js-template-name");
        boolean isCustomJsTpl = StringUtils.equalsIgnoreCase(customJsTpl, "true");
        if (isCustomJsTpl && StringUtils.isBlank(customJsTplName)) {
            throw new CodeGenException("自定义JS模板名称缺失");
        }

        // Module defaults: every with-* flag is on unless it is "false" in any case, while
        // with-create-info and the custom-template flags are on only for "true". For example, an
        // absent with-js gives true, and with-js="False" gives false.
        if(!isOverride) {
            GenerateRules generateRules = new GenerateRules();

            generateRules.setWithController(!StringUtils.equalsIgnoreCase(withController, "false"));
            generateRules.setCustomControllerTemplate(isCustomControllerTpl);
            generateRules.setCustomControllerTemplateName(customControllerTplName);

            generateRules.setWithService(!StringUtils.equalsIgnoreCase(withService, "false"));
            generateRules.setCustomServiceTemplate(isCustomServiceTpl);
            generateRules.setCustomServiceTemplateName(customServiceTplName);

            generateRules.setWithDomain(!StringUtils.equalsIgnoreCase(withDomain, "false"));
            generateRules.setCustomDomainTemplate(isCustomDomainTpl);
            generateRules.setCustomDomainTemplateName(customDomainTplName);

            generateRules.setWithEntity(!StringUtils.equalsIgnoreCase(withEntity, "false"));
            generateRules.setCustomEntityTemplate(isCustomEntityTpl);
            generateRules.setCustomEntityTemplateName(customEntityTplName);
            generateRules.setWithCreateInfo(StringUtils.equalsIgnoreCase(withCreateInfo, "true"));

            generateRules.setWithMybatis(!StringUtils.equalsIgnoreCase(withMybatis, "false"));
            generateRules.setWithDao(!StringUtils.equalsIgnoreCase(withDao, "false"));
            generateRules.setCustomDaoTemplate(isCustomDaoTpl);
            generateRules.setCustomDaoTemplateName(customDaoTplName);

            generateRules.setWithH5(!StringUtils.equalsIgnoreCase(withH5, "false"));
            generateRules.setCustomH5Template(StringUtils.equalsIgnoreCase(customH5Tpl, "true"));
            generateRules.setCustomH5TemplateName(customH5TplName);

            generateRules.setWithJs(!StringUtils.equalsIgnoreCase(withJs, "false"));
            generateRules.setCustomJsTemplate(StringUtils.equalsIgnoreCase(customJsTpl, "true"));
            generateRules.setCustomJsTemplateName(customJsTplName);

            return generateRules;
        } else {
            // Override rule for every flag below: a blank or absent attribute leaves the inherited
            // value, and any other text turns the flag on unless it is "false". So
            // with-controller="no" sets true.
            boolean isWithController = StringUtils.isNotBlank(withController) && !StringUtils.equalsIgnoreCase(withController, "false");
            if (StringUtils.isNotBlank(withController)) {
                overrideRules.setWithController(isWithController);
            }

            if (StringUtils.isNotBlank(customControllerTpl)) {
                overrideRules.setCustomControllerTemplate(isCustomControllerTpl);
            }
            if (StringUtils.isNotBlank(customControllerTplName)) {
                overrideRules.setCustomControllerTemplateName(customControllerTplName);
            }

            boolean isWithService = StringUtils.isNotBlank(withService) && !StringUtils.equalsIgnoreCase(withService, "false");
            if (StringUtils.isNotBlank(withService)) {
                overrideRules.setWithService(isWithService);
            }
            if (StringUtils.isNotBlank(customServiceTpl)) {
                overrideRules.setCustomServiceTemplate(isCustomServiceTpl);
            }
            if (StringUtils.isNotBlank(customServiceTplName)) {
                overrideRules.setCustomServiceTemplateName(customServiceTplName);
            }

            // The mybatis and dao flags are overridden separately, so an entity can drop one while
            // keeping the other.
            boolean isWithMyBatis = StringUtils.isNotBlank(withMybatis) && !StringUtils.equalsIgnoreCase(withMybatis, "false");
            boolean isWithDao = StringUtils.isNotBlank(withDao) && !StringUtils.equalsIgnoreCase(withDao, "false");
            if (StringUtils.isNotBlank(withMybatis)) {
                overrideRules.setWithMybatis(isWithMyBatis);
            }
            if (StringUtils.isNotBlank(withDao)) {
                overrideRules.setWithDao(isWithDao);
            }
            if (StringUtils.isNotBlank(customDaoTpl)) {
                overrideRules.setCustomDaoTemplate(isCustomDaoTpl);
            }
            if (StringUtils.isNotBlank(customDaoTplName)) {
                overrideRules.setCustomDaoTemplateName(customDaoTplName);
            }

            boolean isWithEntity = StringUtils.isNotBlank(withEntity) && !StringUtils.equalsIgnoreCase(withEntity, "false");
            // Unlike the with-* flags, create info is set on only by "true".
            // with-create-info="yes" sets it off, while an absent attribute keeps the module
            // value.
            boolean isWithCreateInfo = StringUtils.isNotBlank(withCreateInfo) && StringUtils.equalsIgnoreCase(withCreateInfo, "true");
            if (StringUtils.isNotBlank(withEntity)) {
                overrideRules.setWithEntity(isWithEntity);
            }
            if (StringUtils.isNotBlank(customEntityTpl)) {
                overrideRules.setCustomEntityTemplate(isCustomEntityTpl);
            }
            if (StringUtils.isNotBlank(customEntityTplName)) {
                overrideRules.setCustomEntityTemplateName(customEntityTplName);
            }
            if (StringUtils.isNotBlank(withCreateInfo)) {
                overrideRules.setWithCreateInfo(isWithCreateInfo);
            }

            boolean isWithDomain = StringUtils.isNotBlank(withDomain) && !StringUtils.equalsIgnoreCase(withDomain, "false");
            if (StringUtils.isNotBlank(withDomain)) {
                overrideRules.setWithDomain(isWithDomain);
            }
            if (StringUtils.isNotBlank(customDomainTpl)) {
                overrideRules.setCustomDomainTemplate(isCustomDomainTpl);
            }
            if (StringUtils.isNotBlank(customDomainTplName)) {
                overrideRules.setCustomDomainTemplateName(customDomainTplName);
            }

            boolean isWithH5 = StringUtils.isNotBlank(withH5) && !StringUtils.equalsIgnoreCase(withH5, "false");
            // Custom H5 and JS template flags follow the same opt-in rule as create info whenever
            // the attribute is present.
            boolean isCustomH5Template = StringUtils.isNotBlank(customH5Tpl) && StringUtils.equalsIgnoreCase(customH5Tpl, "true");
            if (StringUtils.isNotBlank(withH5)) {
                overrideRules.setWithH5(isWithH5);
            }
            if (StringUtils.isNotBlank(customH5Tpl)) {
                overrideRules.setCustomH5Template(isCustomH5Template);
            }
            if (StringUtils.isNotBlank(customH5TplName)) {
                overrideRules.setCustomH5TemplateName(customH5TplName);
            }

            boolean isWithJs = StringUtils.isNotBlank(withJs) && !StringUtils.equalsIgnoreCase(withJs, "false");
            boolean isCustomJsTemplate = StringUtils.isNotBlank(customJsTpl) && StringUtils.equalsIgnoreCase(customJsTpl, "true");
            if (StringUtils.isNotBlank(withJs)) {
                overrideRules.setWithJs(isWithJs);
            }
            if (StringUtils.isNotBlank(customJsTpl)) {
                overrideRules.setCustomJsTemplate(isCustomJsTemplate);
            }
            if (StringUtils.isNotBlank(customJsTplName)) {
                overrideRules.setCustomJsTemplateName(customJsTplName);
            }

        }

        // Reached only in override mode; the caller relies on the changed overrideRules, not on
        // this value.
        return null;
    }

    /**
     * Returns the last instance that finished init, or null if loadContext has never succeeded.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * On an instance returned by getContext, all three parts are non-null, because init assigns
     * them before publishing.
     */
    public ModuleContext getModuleContext() {
        return moduleContext;
    }

    public ProjectContext getProjectContext() {
        return projectContext;
    }

    public ConnectionContext getConnectionContext() {
        return connectionContext;
    }


}
