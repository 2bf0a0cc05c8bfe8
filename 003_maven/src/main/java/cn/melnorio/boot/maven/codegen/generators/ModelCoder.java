/*
 * Generates the entity class source for one table. getParams adds the entity's import list and its
 * column metadata to the base parameters, and execute renders the DOMAIN template with them.
 * Nothing happens when the rules turn domain generation off.
 */
package cn.melnorio.boot.maven.codegen.generators;

import cn.melnorio.boot.maven.codegen.templates.Templates;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.context.EntityContext;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ModelCoder extends AbstractCoder {

    public ModelCoder(EntityContext entityContext) {
        super(entityContext);
    }

    @Override
    protected Map<String, Object> getParams(Templates template) throws CodeGenException {
        Map<String, Object> paramMap = newCoderBaseParamsMap(template);
        paramMap.put("classImports", entityContext.getEntityImports());
        paramMap.put("classMetaDataList", entityContext.getTableMetaDataList());
        return paramMap;
    }

    @Override
    protected void execute() throws CodeGenException {
        try {
            if (!generateRules.isWithDomain()) {
                return;
            }
            Map<String, Object> params = getParams(Templates.DOMAIN);
            File destFile = new File(getFileSavePath(Templates.DOMAIN));
            String content = render(Templates.DOMAIN, params);
            // The rendered class is printed to standard error whether or not it is written.
            System.err.println(content);
            // A file is written only when generation is on and the target is missing or overriding
            // is allowed; any failure becomes a CodeGenException.
            if (Context.getContext().getModuleContext().isGenerate() && (!destFile.exists() || entityContext.isOverride())) {
                FileUtils.write(destFile, content, Charset.forName("utf-8"));
            }
        } catch (Exception e) {
            throw new CodeGenException("write model fail", e);
        }
    }
}
