/*
 * Generates the entity class for one entity when its rules enable entity output, rendering the
 * entity template with the table name, entity imports and column metadata. When creation info is
 * not requested, the columns named in PARENT_COLUMNS are left out of the metadata given to the
 * template. The file is written under the same rule as in ControllerCoder: only when module
 * generation is on and the file is absent or overriding is allowed.
 */
package cn.melnorio.boot.maven.codegen.generators;

import cn.melnorio.boot.maven.codegen.templates.Templates;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.context.EntityContext;
import cn.melnorio.boot.maven.commons.context.TableMetaData;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class EntityCoder extends AbstractCoder {

    /**
     * Compared against lowercased column names, so "CREATED_BY" is excluded as well as
     * "created_by".
     */
    private static final String[] PARENT_COLUMNS = {"id", "created_by", "created_time", "updated_by", "updated_time"};

    public EntityCoder(EntityContext entityContext) {
        super(entityContext);
    }

    @Override
    protected Map<String, Object> getParams(Templates template) {
        Map<String, Object> paramMap = newCoderBaseParamsMap(template);
        paramMap.put("classImports", entityContext.getEntityImports());
        paramMap.put("table", entityContext.getTable());
        paramMap.put("classMetaDataList", this.getTableMetaDataList());
        return paramMap;
    }

    @Override
    protected void execute() throws CodeGenException {
        try {
            if (!generateRules.isWithEntity()) {
                return;
            }
            Map<String, Object> params = getParams(Templates.ENTITY);
            File destFile = new File(getFileSavePath(Templates.ENTITY));
            String content = render(Templates.ENTITY, params);
            System.err.println(content);
            if (Context.getContext().getModuleContext().isGenerate() && (!destFile.exists() || entityContext.isOverride())) {
                FileUtils.write(destFile, content, Charset.forName("utf-8"));
            }
        } catch (Exception e) {
            // Any failure, including a CodeGenException from render, is rewrapped under this
            // message.
            throw new CodeGenException("write entity fail", e);
        }
    }

    private List<TableMetaData> getTableMetaDataList() {
        // With creation info on, the context's own list is returned as is. Otherwise a new
        // filtered list is built, so this method leaves the context's list unchanged.
        if (entityContext.getGenerateRules().isWithCreateInfo()) {
            return entityContext.getTableMetaDataList();
        }
        List<TableMetaData> result = new ArrayList<>();
        for (TableMetaData tableMetaData : entityContext.getTableMetaDataList()) {
            if (!Arrays.asList(PARENT_COLUMNS).contains(StringUtils.lowerCase(tableMetaData.getColumnName()))) {
                result.add(tableMetaData);
            }
        }
        return result;
    }

}
