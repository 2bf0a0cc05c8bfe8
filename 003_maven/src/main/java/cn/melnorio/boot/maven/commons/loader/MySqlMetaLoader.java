/*
 * Reads table metadata from MySQL through DBUtils using SHOW statements, and each query opens its
 * own connection. getTableMetaData turns every row of SHOW FULL COLUMNS into a TableMetaData. It
 * normalises the column type with CodeGenUtils.treatColumnType, then uses JdbcTypeMapper to get
 * the MyBatis type and Java class. getFullColumns runs two queries in order. SHOW CREATE TABLE
 * supplies the table comment, and SHOW FULL COLUMNS then fills a single Table whose Column values
 * are stored exactly as MySQL returns them.
 */
package cn.melnorio.boot.maven.commons.loader;

import cn.melnorio.boot.maven.commons.context.TableMetaData;
import cn.melnorio.boot.maven.commons.enums.JdbcTypeMapper;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;
import cn.melnorio.boot.maven.commons.schema.Column;
import cn.melnorio.boot.maven.commons.schema.Table;
import cn.melnorio.boot.maven.commons.utils.CodeGenUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * mysql 数据读取
 */
public class MySqlMetaLoader implements MetaLoader {

    /**
     * 获取表字段
     *
     * @param table 表名
     * @return 字段信息
     * @throws CodeGenException
     */
    @Override
    public List<TableMetaData> getTableMetaData(final String table) throws CodeGenException {
        return DBUtils.execute("show full columns from " + table, new DBUtils.Callback<TableMetaData>() {
            @Override
            public List<TableMetaData> handle(ResultSet rs) throws SQLException, CodeGenException {
                List<TableMetaData> resultList = new ArrayList<>();
                while (rs.next()) {
                    String fieldName = rs.getString("Field");
                    // For example, "bigint(20) unsigned" becomes "BIGINT", which maps to
                    // Long.class and the MyBatis type "BIGINT".
                    String fieldType = CodeGenUtils.treatColumnType(rs.getString("Type"));
                    JdbcTypeMapper jdbcTypeMapper = JdbcTypeMapper.getMappingType(fieldType);
                    // A type with no JdbcTypeMapper constant of its own, e.g. TIME or JSON, maps
                    // as VARCHAR to a String field.
                    String mappingMybatisFieldType = jdbcTypeMapper.getMyBatisType();
                    String fieldComment = rs.getString("Comment");
                    String extra = rs.getString("Extra");

                    TableMetaData metaData = new TableMetaData();
                    // The stored column name is lower-cased, but the Java name is built from the
                    // raw field name. For example, "USER_ID" gives "user_id" and "userId".
                    metaData.setColumnName(StringUtils.lowerCase(fieldName));
                    metaData.setColumnType(mappingMybatisFieldType);
                    metaData.setComment(fieldComment);
                    metaData.setJavaName(CodeGenUtils.columnFieldToJava(fieldName));
                    metaData.setJavaTypeClass(jdbcTypeMapper.getJavaType());
                    metaData.setExtra(extra);
                    // Only primary-key columns ("PRI") count as keys. Columns marked "MUL" or
                    // "UNI" get false.
                    metaData.setKey("PRI".equalsIgnoreCase(rs.getString("Key")));
                    resultList.add(metaData);
                }
                return resultList;
            }
        });
    }

    @Override
    public List<Table> getFullColumns(final String table) throws CodeGenException {
        //获取表描述
        String desc = DBUtils.execute("show create table " + table, new DBUtils.Callback<String>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException, CodeGenException {
                List<String> resultList = new ArrayList<>();
                while (rs.next()) {
                    String createSQL = rs.getString("Create Table");
                    // The search starts at ENGINE=, so COMMENT= is looked for only in the table
                    // options that follow the column definitions.
                    String tableOptions = createSQL.substring(createSQL.indexOf("ENGINE="));
                    if (!StringUtils.contains(tableOptions, "COMMENT=")) {
                        // A table without a comment yields "" as its description, and the loop
                        // stops.
                        resultList.add("");
                        break;
                    }
                    // The offset 8 is the length of "COMMENT=". For example, "ENGINE=InnoDB
                    // COMMENT='user table'" leaves "'user table'", and the two quote checks below
                    // reduce it to "user table".
                    String commentDesc = tableOptions.substring(tableOptions.indexOf("COMMENT=") + 8);
                    if (commentDesc.startsWith("'")) {
                        commentDesc = commentDesc.substring(1);
                    }
                    if (commentDesc.endsWith("'")) {
                        commentDesc = commentDesc.substring(0, commentDesc.length() - 1);
                    }
                    resultList.add(commentDesc);
                }
                return resultList;
            }
        }).get(0);

        return DBUtils.execute("show full columns from " + table, new DBUtils.Callback<Table>() {
            @Override
            public List<Table> handle(ResultSet rs) throws SQLException, CodeGenException {
                List<Table> resultList = new ArrayList<>();

                List<Column> colsList = new ArrayList<>();

                // The returned list always holds exactly one Table. Its column list is empty when
                // the query gives no rows.
                Table resultTable = new Table();
                resultTable.setName(table);
                resultTable.setDesc(desc);
                while (rs.next()) {
                    Column column = new Column();
                    // Unlike in getTableMetaData, the values here are kept raw. There is no
                    // lower-casing, type normalisation or camelCase conversion.
                    column.setField(rs.getString("Field"));
                    column.setType(rs.getString("Type"));
                    column.setNullable(rs.getString("Null"));
                    column.setKey(rs.getString("Key"));
                    column.setDefaults(rs.getString("Default"));
                    column.setExtra(rs.getString("Extra"));
                    column.setComment(rs.getString("Comment"));
                    colsList.add(column);
                }
                resultTable.setColumns(colsList);

                resultList.add(resultTable);
                return resultList;
            }
        });

    }
}
