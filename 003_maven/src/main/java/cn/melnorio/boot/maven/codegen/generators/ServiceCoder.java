/*
 * Generates the service class source for one entity. getParams adds the qualified names of the
 * entity and the DAO as imports, and execute renders the SERVICE template with that map. Nothing
 * happens when the rules turn service generation off.
 */
package cn.melnorio.boot.maven.codegen.generators;

import cn.melnorio.boot.maven.codegen.templates.Templates;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.context.EntityContext;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ServiceCoder extends AbstractCoder {

    public ServiceCoder(EntityContext entityContext) {
        super(entityContext);
    }

    @Override
    protected Map<String, Object> getParams(Templates template) throws CodeGenException {
        Map<String, Object> paramMap = newCoderBaseParamsMap(template);
        // Imports are held in a HashSet, so the template receives them in no fixed order.
        Set<String> imports = new HashSet<>();
        imports.add(getPackageJavaName(Templates.ENTITY, true));
        imports.add(getPackageJavaName(Templates.DAO, true));
        paramMap.put("classImports", imports);
        return paramMap;
    }

    @Override
    protected void execute() throws CodeGenException {
        try {
            if (!generateRules.isWithService()) {
                return;
            }
            Map<String, Object> params = getParams(Templates.SERVICE);
            File destFile = new File(getFileSavePath(Templates.SERVICE));
            String content = render(Templates.SERVICE, params);
            // The rendered service is printed to standard error even when no file is written.
            System.err.println(content);
            // The file is written only when generation is on and the target is missing or
            // overriding is allowed; any failure becomes a CodeGenException.
            if (Context.getContext().getModuleContext().isGenerate() && (!destFile.exists() || entityContext.isOverride())) {
                FileUtils.write(destFile, content, Charset.forName("utf-8"));
            }
        } catch (Exception e) {
            throw new CodeGenException("write service fail", e);
        }
    }
}
