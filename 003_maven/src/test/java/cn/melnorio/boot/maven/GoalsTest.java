/*
 * Integration tests that run the code-generation, data-dictionary and API-doc goals against a live
 * database and check the files they write. A one-time setup loads example/schema.sql and copies
 * example/src into a temporary project that every test shares. A helper wires each goal to a
 * project directory and to a log that records its info and error messages. The codegen test also
 * runs the generated INSERT against the database, and the failure test uses its own directory so
 * its broken config never touches the shared project.
 */
package cn.melnorio.boot.maven;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.melnorio.boot.maven.apidoc.ApiDocMojo;
import cn.melnorio.boot.maven.codegen.CodeGenMojo;
import cn.melnorio.boot.maven.dictionary.DataDictMojo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Runs each goal on a copy of example/ against the MariaDB on 127.0.0.1 (database wjee_codegen),
 * all in one JVM as Maven does for several goals of one run.
 */
class GoalsTest {

    @TempDir
    static File project;

    /**
     * An instance field, so under JUnit's default per-method lifecycle each test starts with an
     * empty list.
     */
    private final List<String> logged = new ArrayList<>();

    @BeforeAll
    static void schema() throws Exception {
        // The URL names no database and sets allowMultiQueries=true, so the single execute below
        // can run the whole schema script, several statements at once.
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowMultiQueries=true", "wjee", "wjee");
             Statement stat = conn.createStatement()) {
            stat.execute(FileUtils.readFileToString(new File("example/schema.sql"), UTF_8));
        }
        FileUtils.copyDirectory(new File("example/src"), new File(project, "src"));
    }

    /**
     * Sets the goal's fields directly and replaces its log; only info and error-with-throwable are
     * recorded, and every other log call prints as SystemStreamLog does.
     */
    private <T extends AbstractGenerateMojo> T mojo(T mojo, File basedir) {
        mojo.basedir = basedir;
        mojo.configLocation = "main/resources/";
        mojo.outputDirectory = new File(basedir, "target");
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void error(CharSequence content, Throwable error) {
                logged.add("error " + content);
            }

            @Override
            public void info(CharSequence content) {
                logged.add("info " + content);
            }
        });
        return mojo;
    }

    private String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(project, path), UTF_8);
    }

    @Test
    void codegenWritesTheLayers() throws Exception {
        mojo(new CodeGenMojo(), project).execute();
        assertEquals(List.of(), logged);

        String java = "src/main/java/com/example/demo/sys/";
        String entity = read(java + "entity/user/UserInfoEntity.java");
        assertTrue(entity.contains("public class UserInfoEntity extends MyBatisModel<Long>"), entity);
        for (String field : new String[]{"String userName;", "Integer age;", "Date birthday;"}) {
            assertTrue(entity.contains("private " + field), field);
        }
        // The mapper XML below still lists created_by, but the entity must not declare a createdBy
        // field.
        assertFalse(entity.contains("createdBy;"));
        for (String name : new String[]{"domain/user/UserInfoDTO", "repository/user/UserInfoRepository",
                "service/user/UserInfoService", "web/user/UserInfoController", "web/UserTagController"}) {
            // The expected class name is the text after the last slash, e.g. web/UserTagController
            // gives UserTagController.
            assertTrue(read(java + name + ".java").contains("class " + name.substring(name.lastIndexOf('/') + 1)), name);
        }
        assertTrue(read("src/main/resources/templates/sys/user/user-info-page.html").contains("/webcontent/js/sys/user/user-info.js"));
        assertTrue(read("src/main/resources/static/webcontent/js/sys/user/user-info.js").contains("'/sys/user/userinfo/list'"));

        String xml = read("src/main/resources/spring/mybatis/sys/user/UserInfoMapper.xml");
        for (String column : new String[]{"user_name", "age", "birthday", "created_by", "updated_time"}) {
            assertTrue(xml.contains(column), column);
        }
        // an ordinary date column is updated like the others
        assertTrue(xml.contains("birthday = #{birthday, jdbcType=DATE}"), xml);
        Document mapper = parse("src/main/resources/spring/mybatis/sys/UserTagMapper.xml");
        assertEquals("com.example.demo.sys.repository.UserTagRepository", mapper.getDocumentElement().getAttribute("namespace"));
        // the key is the last column and is left out: the INSERT must still run
        Node insert = mapper.getElementsByTagName("insert").item(0).getChildNodes().item(1);
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/wjee_codegen?useSSL=false", "wjee", "wjee");
             Statement stat = conn.createStatement()) {
            // Each MyBatis placeholder becomes the literal '1', e.g. #{x, jdbcType=VARCHAR} turns
            // into '1', so the statement runs as plain SQL and must insert exactly one row.
            assertEquals(1, stat.executeUpdate(insert.getTextContent().replaceAll("#\\{[^}]*}", "'1'")));
        }
    }

    private Document parse(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Xerces feature that stops the parser fetching any external DTD the mapper declares, so
        // parsing needs no network access.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new File(project, path));
    }

    @Test
    void datadictListsTablesAndColumns() throws Exception {
        mojo(new DataDictMojo(), project).execute();
        assertEquals(List.of(), logged);
        String html = read("target/dictionary/index.html");
        // Each expected text must follow '>', so it has to begin an element's content rather than
        // appear inside an attribute or a longer word.
        for (String name : new String[]{"user_info users", "user_name", "登录名", "birthday", "user_tag", "tag", "weight", "1.00"}) {
            assertTrue(html.contains(">" + name), name);
        }
    }

    @Test
    void codegenReportsAMissingTable(@TempDir File other) throws Exception {
        // A separate per-test directory in which only config.xml is written, with user_info
        // renamed, so the failing run cannot leave files in the shared project.
        File config = new File(other, "src/main/resources/config.xml");
        FileUtils.write(config, read("src/main/resources/config.xml").replace("user_info", "no_such_table"), UTF_8);
        assertEquals("JDBC异常", assertThrows(MojoExecutionException.class, () -> mojo(new CodeGenMojo(), other).execute()).getMessage());
        // No Java source tree was created, so generation stops on the table error before writing
        // Java sources.
        assertFalse(new File(other, "src/main/java").exists());
    }

    @Test
    void apidocRuns() {
        mojo(new ApiDocMojo(), project).execute();
        // This single info line is the API-doc goal's entire log.
        assertEquals(List.of("info sorry apidoc generate not finished"), logged);
    }
}
