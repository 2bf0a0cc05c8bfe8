/*
 * Generates the controller source for one entity and, when the rules ask for them, its HTML page
 * and JavaScript file. A single parameter map, built from the base parameters plus
 * controller-specific keys, feeds all three renderings. Each output is printed to standard error
 * and is written only when the module's generate flag is set and the target file is absent or the
 * entity allows overriding. URL paths and file names come from the lowercased module and
 * sub-package and a hyphenated form of the entity prefix.
 */
package cn.melnorio.boot.maven.codegen.generators;

import cn.melnorio.boot.maven.codegen.templates.Fronts;
import cn.melnorio.boot.maven.codegen.templates.Templates;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.context.EntityContext;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;
import cn.melnorio.boot.maven.commons.utils.CodeGenUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Controller类代码生成
 */
public class ControllerCoder extends AbstractCoder {

    public ControllerCoder(EntityContext entityContext) {
        super(entityContext);
    }

    @Override
    protected Map<String, Object> getParams(Templates template) throws CodeGenException {
        Map<String, Object> paramMap = newCoderBaseParamsMap(template);
        Set<String> imports = new HashSet<>();
        // Identical import names collapse into one entry in the set, and HashSet defines no
        // iteration order.
        imports.add(getPackageJavaName(Templates.ENTITY, true));
        imports.add(getPackageJavaName(Templates.SERVICE, true));
        paramMap.put("resourcePrefix", getResourcePrefix());
        paramMap.put("classImports", imports);
        // With module "Sys", sub-package "Auth" and prefix "UserRole" this gives
        // "/sys/auth/userrole"; if both packages are blank it gives "/userrole".
        paramMap.put("baseRequestMapping", getModulePath() + "/" + StringUtils.lowerCase(entityContext.getPrefix()));
        paramMap.put("classMetaDataList", entityContext.getTableMetaDataList());
        // Uses the same path but with the hyphenated prefix, for example "/sys/auth/user-role"
        // followed by the JS suffix.
        paramMap.put("JS", getModulePath() + "/" + getResourcePrefix() + Fronts.JS.getSuffix());
        return paramMap;
    }

    protected void execute() throws CodeGenException {
        try {
            // When controller output is off, the whole step is skipped, including the H5 and JS
            // files.
            if (!generateRules.isWithController()) {
                return;
            }
            Map<String, Object> params = getParams(Templates.CONTROLLER);
            File destFile = new File(getFileSavePath(Templates.CONTROLLER));
            String content = render(Templates.CONTROLLER, params);
            // Rendered content is echoed to standard error whether or not the file is then
            // written.
            System.err.println(content);
            // An existing file is kept unless override is set; if the module's generate flag is
            // off, nothing is written at all.
            if (Context.getContext().getModuleContext().isGenerate() && (!destFile.exists() || entityContext.isOverride())) {
                FileUtils.write(destFile, content, Charset.forName("utf-8"));
            }
            if (entityContext.getGenerateRules().isWithH5()) {
                generateFront(Fronts.H5, params);
            }
            if (entityContext.getGenerateRules().isWithJs()) {
                generateFront(Fronts.JS, params);
            }
        } catch (Exception e) {
            // Every failure, including a CodeGenException from rendering or generateFront, is
            // rewrapped under this message.
            throw new CodeGenException("write controller fail", e);
        }
    }

    private void generateFront(Fronts front, Map<String, Object> params) throws CodeGenException, IOException {
        String location;
        if (front.isJS()) {
            location = Context.getContext().getProjectContext().getJsLocation();
        } else if (front.isH5()) {
            location = Context.getContext().getProjectContext().getHtmlLocation();
        } else {
            throw new CodeGenException("不支持的前端文件类型");
        }
        // H5 files get a "-page" marker, for example location + "/sys/auth/user-role-page" + the
        // H5 suffix. If the module and sub-package are both blank, nothing separates location from
        // the file name.
        String savePath = location
                + getModulePath() + "/" + getResourcePrefix() + (front.isH5() ? "-page" : "") + front.getSuffix();
        String content = renderFront(front, params);
        File destFile = new File(savePath);
        System.err.println(content);
        if (Context.getContext().getModuleContext().isGenerate() && (!destFile.exists() || entityContext.isOverride())) {
            FileUtils.write(destFile, content, Charset.forName("utf-8"));
        }
    }

    /**
     * 获取模块Path
     *
     * @return
     */
    private String getModulePath() {
        // Each non-blank package part adds a slash and its lowercased name, so the result is
        // either empty or starts with "/", and it never ends with one.
        StringBuilder builder = new StringBuilder();
        String module = entityContext.getModulePackage();
        if (StringUtils.isNotBlank(module)) {
            builder.append("/").append(StringUtils.lowerCase(module));
        }
        String subModule = entityContext.getSubPackage();
        if (StringUtils.isNotBlank(subModule)) {
            builder.append("/").append(StringUtils.lowerCase(subModule));
        }
        return builder.toString();
    }

    /**
     * 获取模块名
     *
     * @return
     */
    private String getResourcePrefix() {
        String prefix = entityContext.getPrefix();
        // A null split result yields an empty prefix. Otherwise the parts are lowercased and
        // joined with hyphens, so if "UserRole" splits into "User" and "Role" the result is
        // "user-role".
        String[] prefixArray = CodeGenUtils.splitWithUpperCase(prefix);
        if (prefixArray == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (String part : prefixArray) {
            builder.append(StringUtils.lowerCase(part));
            // A hyphen goes only between parts, never after the last one.
            if (index < prefixArray.length - 1) {
                builder.append("-");
            }
            index++;
        }
        return builder.toString();
    }

}
