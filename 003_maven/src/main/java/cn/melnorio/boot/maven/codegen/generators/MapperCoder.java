/*
 * Builds the MyBatis mapper XML for one entity. getParams starts from the base parameter map and
 * adds SQL fragments built by string concatenation from the column metadata in entityContext;
 * execute renders the MAPPER template with that map and writes the result. Every fragment pads its
 * lines with lpadBlank at one of the four LEVEL widths, so the fragments line up where the
 * template places them. getSelect and getSelectByPK include the QueryColumnsSql and
 * QueryConditionSql ids that getQueryColumns and getQueryCondition declare, so those ids must
 * change together.
 */
package cn.melnorio.boot.maven.codegen.generators;

import cn.melnorio.boot.maven.codegen.templates.Templates;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.context.EntityContext;
import cn.melnorio.boot.maven.commons.context.TableMetaData;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;
import cn.melnorio.boot.maven.commons.utils.CodeGenUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * MapperCoder
 *
 *
 */
public class MapperCoder extends AbstractCoder {

    /**
     * The CDATA markers wrap literal SQL so that characters such as < or & in statements are not
     * parsed as XML.
     */
    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    /**
     * Pad widths for lpadBlank, rising by four per level to match the nesting of mapper element,
     * statement body and if-block content.
     */
    private static final Integer LEVEL_1 = 4;
    private static final Integer LEVEL_2 = 8;
    private static final Integer LEVEL_3 = 12;
    private static final Integer LEVEL_4 = 16;

    /**
     * Audit columns: the time pair gets CURRENT_TIMESTAMP on insert, and getUpdate skips all four
     * in its per-column clauses because it writes the updated pair itself.
     */
    private static final List<String> CREATE_USER_FIELDS = Arrays.asList("created_by", "updated_by");
    private static final List<String> CREATE_TIMES_FIELDS = Arrays.asList("created_time", "updated_time");
    private static final String WRAP_LINE = "\n";

    public MapperCoder(EntityContext entityContext) {
        super(entityContext);
    }

    /**
     * The keys must match the MAPPER template's placeholders; "filter" holds the list query and
     * "select" the lookup by key. The namespace is the DAO's qualified name, which ties the mapper
     * to that interface.
     */
    @Override
    protected Map<String, Object> getParams(Templates template) throws CodeGenException {
        Map<String, Object> paramMap = newCoderBaseParamsMap(template);
        paramMap.put("namespace", getPackageJavaName(Templates.DAO, true));
        paramMap.put("entityClass", getPackageJavaName(Templates.ENTITY, true));
        paramMap.put("queryCondition", getQueryCondition());
        paramMap.put("queryColumns", getQueryColumns());
        paramMap.put("insert", getInsert());
        paramMap.put("filter", getSelect());
        paramMap.put("delete", getDelete());
        paramMap.put("update", getUpdate());
        paramMap.put("select", getSelectByPK());
        return paramMap;
    }

    @Override
    protected void execute() throws CodeGenException {
        try {
            if (!Context.getContext().getModuleContext().isOrmMyBatis() || !generateRules.isWithMybatis()) {
                return;
            }
            Map<String, Object> params = getParams(Templates.MAPPER);
            File destFile = new File(getFileSavePath(Templates.MAPPER));
            String content = render(Templates.MAPPER, params);
            // The rendered mapper is printed to standard error on every run, including runs that
            // write no file.
            System.err.println(content);
            // A file is written only when generation is on and the target is missing or the entity
            // allows overriding, so an existing mapper survives a rerun by default.
            if (Context.getContext().getModuleContext().isGenerate() && (!destFile.exists() || entityContext.isOverride())) {
                FileUtils.write(destFile, content, Charset.forName("utf-8"));
            }
        } catch (Exception e) {
            // Template, path and IO failures all surface as one CodeGenException, with the cause
            // kept.
            throw new CodeGenException("write mapper fail", e);
        }
    }

    /**
     * Returns a new list on each call; getUpdate calls it once per column inside its loop.
     */
    private List<String> getCreateInfoFields() {
        List<String> resultList = new ArrayList<>();
        resultList.addAll(CREATE_USER_FIELDS);
        resultList.addAll(CREATE_TIMES_FIELDS);
        return resultList;
    }

    /**
     * Emits a where-fragment with one if-guarded equality test per column, using the column's own
     * mapper condition as the test. A null or empty column list yields an empty string, so no
     * fragment is produced.
     */
    private String getQueryCondition() {
        List<TableMetaData> metaDataList = entityContext.getTableMetaDataList();

        if (metaDataList == null || metaDataList.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(lpadBlank("<!-- 通用查询条件SQL -->", LEVEL_1)).append(WRAP_LINE);
        builder.append(lpadBlank("<sql id=\"QueryConditionSql\">", LEVEL_1)).append(WRAP_LINE);
        builder.append(lpadBlank("<where>", LEVEL_2)).append(WRAP_LINE);
        for (TableMetaData meta : metaDataList) {
            // Date columns get no equality filter.
            if (meta.isDateType()) {
                continue;
            }
            String javaName = meta.getJavaName();
            String columnName = meta.getColumnName();
            String columnType = meta.getColumnType();
            String condition = meta.getMapperCondition();

            builder.append(lpadBlank("<if test=\"", LEVEL_3)).append(condition).append("\">").append(WRAP_LINE);
            // For column user_name, Java name userName and type VARCHAR this writes "AND
            // user_name= #{userName, jdbcType=VARCHAR}"; the enclosing where element drops the
            // leading AND of the first clause that applies.
            builder.append(lpadBlank("AND ", LEVEL_4)).append(columnName).append("= ").append("#{").append(javaName).append(", jdbcType=").append(columnType).append("}").append(WRAP_LINE);
            builder.append(lpadBlank("</if>", LEVEL_3)).append(WRAP_LINE);
        }
        builder.append(lpadBlank("</where>", LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("</sql>", LEVEL_1));
        return builder.toString();

    }

    /**
     * Emits the shared SELECT list, aliasing each column to its Java name so result columns map
     * onto entity properties by name. A null or empty column list yields an empty string.
     */
    private String getQueryColumns() {
        List<TableMetaData> metaDataList = entityContext.getTableMetaDataList();
        if (metaDataList == null || metaDataList.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(lpadBlank("<!-- 通用查询列SQL -->", LEVEL_1)).append(WRAP_LINE);
        builder.append(lpadBlank("<sql id=\"QueryColumnsSql\">", LEVEL_1)).append(WRAP_LINE);
        builder.append(lpadBlank("", LEVEL_2)).append(CDATA_START).append(WRAP_LINE);
        builder.append(lpadBlank("SELECT ", LEVEL_3));
        int index = 0;
        for (TableMetaData meta : metaDataList) {
            index++;
            String columnName = meta.getColumnName();
            // Columns are padded to the longest column name plus four so the aliases line up: with
            // a longest name of 10, "id" becomes 14 characters before the space and alias.
            String padColumnName = CodeGenUtils.rpad(columnName, entityContext.getMaxColumnLength() + 4, " ");
            if (index > 1) {
                // 19 spaces put later columns under the first one: 12 for LEVEL_3 plus 7 for
                // "SELECT ".
                builder.append("                   ");
            }
            // select source_id fullCid
            builder.append(padColumnName).append(" ").append(meta.getJavaName());
            // Every column but the last gets a trailing comma, so the list ends cleanly before
            // FROM.
            if (index != metaDataList.size()) {
                builder.append(",");
            }
            builder.append(WRAP_LINE);
        }
        builder.append(lpadBlank("FROM ", LEVEL_3)).append(entityContext.getTable()).append(WRAP_LINE);
        builder.append(lpadBlank(CDATA_END, LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("</sql>", LEVEL_1));
        return builder.toString();
    }

    /**
     * Builds the column list and the value list side by side in one pass, notes the key column on
     * the way, and then appends a selectKey block chosen by the kind of key.
     */
    private String getInsert() {
        List<TableMetaData> metaDataList = entityContext.getTableMetaDataList();
        if (metaDataList == null || metaDataList.isEmpty()) {
            return "";
        }
        TableMetaData primaryKey = null;
        StringBuilder fields = new StringBuilder();
        StringBuilder values = new StringBuilder();
        int index = 0;
        for (TableMetaData meta : metaDataList) {
            // If several columns are flagged as keys, the last one seen is used.
            if (meta.isKey()) {
                primaryKey = meta;
            }
            // An auto-increment key is left out of both lists because the database assigns it.
            if (meta.isKey() && meta.isAutoCrement()) {
                continue;
            }
            // Commas go between the columns written, so a skipped key leaves none behind.
            if (index++ > 0) {
                fields.append(",").append(WRAP_LINE);
                values.append(",").append(WRAP_LINE);
            }
            String columnName = meta.getColumnName();
            fields.append(lpadBlank(columnName, LEVEL_4));
            // The two audit time columns take the database clock rather than a bound parameter.
            if (CREATE_TIMES_FIELDS.contains(columnName)) {
                values.append(lpadBlank("CURRENT_TIMESTAMP", LEVEL_4));
            } else {
                values.append(lpadBlank("#{", LEVEL_4)).append(meta.getJavaName()).append(", jdbcType=").append(meta.getColumnType()).append("}");
            }
        }
        fields.append(WRAP_LINE);
        values.append(WRAP_LINE);
        // INSERT INTO tableName(
        StringBuilder builder = new StringBuilder();
        builder.append(lpadBlank("<![CDATA[", LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("INSERT INTO ", LEVEL_3)).append(entityContext.getTable()).append(WRAP_LINE);
        builder.append(lpadBlank("(", LEVEL_3)).append(WRAP_LINE);
        builder.append(fields.toString());
        builder.append(lpadBlank(") VALUES (", LEVEL_3)).append(WRAP_LINE);
        builder.append(values.toString());
        builder.append(lpadBlank(")", LEVEL_3)).append(WRAP_LINE);
        builder.append(lpadBlank("]]>", LEVEL_2)).append(WRAP_LINE);

        // No key gives a plain insert. An auto-increment key reads LAST_INSERT_ID() after the
        // insert. A string key that is not auto-increment gets UUID() before the insert, so the
        // value exists when the insert binds it. Any other key falls through with no selectKey.
        if (primaryKey == null) {
            return builder.toString();
        } else if (primaryKey.isAutoCrement()) {
            //<selectKey resultType="Long" keyProperty="id" order="AFTER" >
            //	<![CDATA[
            //		SELECT LAST_INSERT_ID() AS id
            //  ]]>
            //</selectKey >
            builder.append(lpadBlank("<selectKey resultType=\"", LEVEL_2))
                    .append(primaryKey.getJavaTypeClassSimpleName())
                    .append("\" keyProperty=\"")
                    .append(primaryKey.getJavaName())
                    .append("\" order=\"AFTER\" >").append(WRAP_LINE);
            builder.append(lpadBlank("<![CDATA[", LEVEL_3)).append(WRAP_LINE);
            builder.append(lpadBlank("SELECT LAST_INSERT_ID() AS id", LEVEL_4)).append(WRAP_LINE);
            builder.append(lpadBlank("]]>", LEVEL_3)).append(WRAP_LINE);
            builder.append(lpadBlank("</selectKey >", LEVEL_2));
            return builder.toString();
        } else {
            if (primaryKey.isStringType()) {
                //<selectKey resultType = "String" keyProperty = "id" order = "BEFORE" >
                //  <![CDATA[
                //	  SELECT UUID() AS id
                //  ]]>
                //</selectKey >
                builder.append(lpadBlank("<selectKey resultType = \"", LEVEL_2))
                        .append(primaryKey.getJavaTypeClassSimpleName()).append("\" keyProperty = \"")
                        .append(primaryKey.getJavaName()).append("\" order = \"BEFORE\" >").append(WRAP_LINE);
                builder.append(lpadBlank("<![CDATA[", LEVEL_3)).append(WRAP_LINE);
                builder.append(lpadBlank("SELECT UUID() AS id", LEVEL_4)).append(WRAP_LINE);
                builder.append(lpadBlank("]]>", LEVEL_3)).append(WRAP_LINE);
                builder.append(lpadBlank("</selectKey >", LEVEL_2));
                return builder.toString();
            }
        }
        return builder.toString();
    }

    /**
     * List query: the shared column list, then the shared conditions, then an order by ID when the
     * key auto-increments and by updated_time otherwise.
     */
    private String getSelect() {
        StringBuilder builder = new StringBuilder();
        builder.append(lpadBlank("<include refid=\"QueryColumnsSql\" />", LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("<include refid=\"QueryConditionSql\" />", LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank(CDATA_START, LEVEL_2)).append(WRAP_LINE);

        if (entityContext.getKeyMetaData().isAutoCrement()) {
            builder.append(lpadBlank("ORDER BY ID DESC", LEVEL_3)).append(WRAP_LINE);
        } else {
            builder.append(lpadBlank("ORDER BY updated_time DESC", LEVEL_3)).append(WRAP_LINE);
        }
        builder.append(lpadBlank(CDATA_END, LEVEL_2));
        return builder.toString();
    }

    /**
     * Lookup by key: the single parameter is bound as #{value} against the id column.
     */
    private String getSelectByPK() {
        StringBuilder builder = new StringBuilder();
        builder.append(lpadBlank("<include refid=\"QueryColumnsSql\" />", LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank(CDATA_START, LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("WHERE id = #{value}", LEVEL_3)).append(WRAP_LINE);
        builder.append(lpadBlank(CDATA_END, LEVEL_2));
        return builder.toString();
    }

    /**
     * Delete by key, binding the single parameter to the id column.
     */
    private String getDelete() {
        StringBuilder builder = new StringBuilder();
        builder.append(lpadBlank(CDATA_START, LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("DELETE FROM ", LEVEL_3)).append(entityContext.getTable()).append(" WHERE id = #{value}").append(WRAP_LINE);
        builder.append(lpadBlank(CDATA_END, LEVEL_2));
        return builder.toString();
    }

    /**
     * Writes UPDATE for the table, then a set element that always records updated_by and the
     * current time. Each column that is neither a key nor an audit column then gets an if-guarded
     * assignment, so only the fields that pass their test change. A null or empty column list
     * yields an empty string.
     */
    private String getUpdate() {
        List<TableMetaData> metaDataList = entityContext.getTableMetaDataList();
        if (metaDataList == null || metaDataList.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(lpadBlank(CDATA_START, LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("UPDATE ", LEVEL_3)).append(entityContext.getTable()).append(WRAP_LINE);
        builder.append(lpadBlank(CDATA_END, LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("<set>", LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank("updated_by   = #{updatedBy, jdbcType=VARCHAR}, ", LEVEL_3)).append(WRAP_LINE);
        builder.append(lpadBlank("updated_time = CURRENT_TIMESTAMP,", LEVEL_3)).append(WRAP_LINE);
        for (TableMetaData meta : metaDataList) {
            if (meta.isKey() || getCreateInfoFields().contains(meta.getColumnName())) {
                continue;
            }
            String javaName = meta.getJavaName();
            String columnName = meta.getColumnName();
            String columnType = meta.getColumnType();
            String condition = meta.getMapperCondition();

            builder.append(lpadBlank("<if test=\"", LEVEL_3)).append(condition).append("\">").append(WRAP_LINE);
            // Every clause ends in a comma; the set element removes the one left after the last
            // clause that applies.
            builder.append(lpadBlank(columnName, LEVEL_4)).append(" = ").append("#{").append(javaName).append(", jdbcType=").append(columnType).append("}").append(",").append(WRAP_LINE);
            builder.append(lpadBlank("</if>", LEVEL_3)).append(WRAP_LINE);
        }

        builder.append(lpadBlank("</set>", LEVEL_2)).append(WRAP_LINE);
        builder.append(lpadBlank(CDATA_START, LEVEL_2)).append(WRAP_LINE);
        // The id is bound as BIGINT when the key auto-increments and as VARCHAR otherwise.
        if (entityContext.getKeyMetaData().isAutoCrement()) {
            builder.append(lpadBlank("WHERE id = #{id, jdbcType=BIGINT}", LEVEL_3)).append(WRAP_LINE);
        } else {
            builder.append(lpadBlank("WHERE id = #{id, jdbcType=VARCHAR}", LEVEL_3)).append(WRAP_LINE);
        }
        builder.append(lpadBlank(CDATA_END, LEVEL_2));
        return builder.toString();
    }
}
