/*
 * Maps a MySQL column type name to the Java class and MyBatis JDBC type that generated code uses
 * for it. Each constant holds three values: the database type as MySQL reports it in upper case,
 * the Java class, and the MyBatis type name. getMappingType finds a constant by its database type
 * and falls back to VARCHAR when nothing matches.
 */
package cn.melnorio.boot.maven.commons.enums;

import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * jdbc type 类型影射关联
 *
 *
 */
public enum JdbcTypeMapper {
    /**
     * mysql 数据类型
     */
    TINYINT("TINYINT", Integer.class, "TINYINT"),
    SMALLINT("SMALLINT", Integer.class, "SMALLINT"),
    /**
     * The MyBatis type need not equal the database name. MEDIUMINT and INT both give INTEGER, the
     * TEXT types give VARCHAR, and DATETIME gives TIMESTAMP.
     */
    MEDIUMINT("MEDIUMINT", Integer.class, "INTEGER"),
    INT("INT", Integer.class, "INTEGER"),
    INTEGER("INTEGER", Integer.class, "INTEGER"),
    BIGINT("BIGINT", Long.class, "BIGINT"),
    DECIMAL("DECIMAL", BigDecimal.class, "DECIMAL"),
    FLOAT("FLOAT", Float.class, "FLOAT"),
    DOUBLE("DOUBLE", Double.class, "DOUBLE"),
    BIT("BIT", Boolean.class, "BIT"),
    CHAR("CHAR", String.class, "CHAR"),
    VARCHAR("VARCHAR", String.class, "VARCHAR"),
    TINYTEXT("TINYTEXT", String.class, "VARCHAR"),
    TEXT("TEXT", String.class, "VARCHAR"),
    MEDIUMTEXT("MEDIUMTEXT", String.class, "VARCHAR"),
    LONGTEXT("LONGTEXT", String.class, "VARCHAR"),
    DATE("DATE", Date.class, "DATE"),
    DATETIME("DATETIME", Date.class, "TIMESTAMP"),
    TIMESTAMP("TIMESTAMP", Date.class, "TIMESTAMP");


    private String dataBaseType;
    private Class<?> javaType;
    private String myBatisType;

    JdbcTypeMapper(String dataBaseType, Class<?> javaType, String myBatisType) {
        this.dataBaseType = dataBaseType;
        this.javaType = javaType;
        this.myBatisType = myBatisType;
    }

    public String getDataBaseType() {
        return dataBaseType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public String getMyBatisType() {
        return myBatisType;
    }

    /**
     * get mapping type
     *
     * @param code database field type
     * @return mapping type, VARCHAR if none matches
     */
    public static final JdbcTypeMapper getMappingType(String code) throws CodeGenException {
        // A null or blank code stays "", which matches no constant, so the method returns VARCHAR.
        String upperCode = "";
        if (StringUtils.isNotBlank(code)) {
            // The code is upper-cased because the comparison below is case-sensitive. For example,
            // "int" becomes "INT", which yields Integer.class and "INTEGER".
            upperCode = StringUtils.upperCase(code);
        }
        // This is the fallback for any unknown type. For example, "ENUM" or "JSON" map to String
        // and VARCHAR.
        JdbcTypeMapper jdbcTypeMapper = VARCHAR;
        for (JdbcTypeMapper mapper : JdbcTypeMapper.values()) {
            // The scan runs in declaration order and stops at the first hit. Every dataBaseType is
            // distinct, so the first hit is the only one.
            if (StringUtils.equals(mapper.getDataBaseType(), upperCode)) {
                jdbcTypeMapper = mapper;
                break;
            }
        }

        return jdbcTypeMapper;
    }

}
