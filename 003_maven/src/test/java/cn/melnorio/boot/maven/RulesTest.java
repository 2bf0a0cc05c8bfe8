/*
 * Unit tests of the rules the generator applies while reading table metadata: how MySQL column
 * types map to Java classes and MyBatis JDBC type names, how column names become Java names and
 * mapper conditions, and how loading a config with an unknown ORM fails. None of them needs a
 * database; the last one only reads the example config and rewrites it into a temporary directory.
 */
package cn.melnorio.boot.maven;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.context.TableMetaData;
import cn.melnorio.boot.maven.commons.enums.JdbcTypeMapper;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;
import cn.melnorio.boot.maven.commons.utils.CodeGenUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    /**
     * Normalizes the raw column type with treatColumnType before the lookup, so lengths and
     * modifiers such as (11) unsigned must not change the result.
     */
    private static JdbcTypeMapper map(String columnType) throws CodeGenException {
        return JdbcTypeMapper.getMappingType(CodeGenUtils.treatColumnType(columnType));
    }

    @Test
    void columnTypesMapToJavaAndMyBatisTypes() throws CodeGenException {
        assertEquals(Integer.class, map("int(11) unsigned").getJavaType());
        assertEquals("INTEGER", map("int(11) unsigned").getMyBatisType());
        assertEquals(Long.class, map("bigint(20) unsigned").getJavaType());
        assertEquals(BigDecimal.class, map("decimal(10,2)").getJavaType());
        assertEquals("TIMESTAMP", map("datetime").getMyBatisType());
        assertEquals(Date.class, map("date").getJavaType());
        assertEquals(String.class, map("char(16)").getJavaType());
        // types with no constant of their own still map, so the metadata read goes on
        assertEquals(Boolean.class, map("bit(1)").getJavaType());
        assertEquals("BIT", map("bit(1)").getMyBatisType());
        assertEquals(String.class, map("json").getJavaType());
        assertEquals("VARCHAR", map("time").getMyBatisType());
    }

    @Test
    void namesFollowTheColumns() {
        // Case, doubled underscores and a trailing underscore are all absorbed: USER__NAME_
        // becomes userName.
        assertEquals("userName", CodeGenUtils.columnFieldToJava("USER__NAME_"));
        assertArrayEquals(new String[]{"User", "Info"}, CodeGenUtils.splitWithUpperCase("UserInfo"));
        TableMetaData name = new TableMetaData();
        name.setJavaName("userName");
        name.setJavaTypeClass(String.class);
        // A String field also rejects the empty string in the MyBatis test; the Integer case below
        // only checks for null.
        assertEquals("userName != null and userName != ''", name.getMapperCondition());
        name.setJavaTypeClass(Integer.class);
        name.setExtra("auto_increment");
        assertEquals("userName != null", name.getMapperCondition());
        assertTrue(name.isAutoCrement());
    }

    @Test
    void anUnknownOrmIsRefused(@TempDir File src) throws Exception {
        String config = FileUtils.readFileToString(new File("example/src/main/resources/config.xml"), UTF_8);
        // String.replace changes every occurrence of mybatis in the config, not only the ORM
        // setting.
        FileUtils.write(new File(src, "config.xml"), config.replace("mybatis", "hibernate"), UTF_8);
        // loadContext gets the directory path with a trailing slash, and config.xml sits directly
        // in that directory.
        CodeGenException e = assertThrows(CodeGenException.class, () -> Context.loadContext(src.getPath() + "/", ""));
        assertEquals("ORM参数不正确", e.getErrorDesc());
    }
}
