/*
 * Builds an HTML data dictionary for the current database. It lists the tables with "show tables",
 * loads the column metadata for each table through the MetaLoader, and renders all of them, along
 * with the database name, through the Freemarker template "template_dd.ftl".
 */
package cn.melnorio.boot.maven.dictionary;

import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.loader.DBUtils;
import cn.melnorio.boot.maven.commons.loader.MetaLoader;
import cn.melnorio.boot.maven.commons.loader.MetaLoaderFactory;
import cn.melnorio.boot.maven.commons.schema.Table;
import cn.melnorio.boot.maven.commons.utils.FreemarkerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DDGenerator {
    public  void generate(String destPath) throws Exception{
        MetaLoader loader = MetaLoaderFactory.getLoader();
        // Only the first column of each result row is read as a table name, in the order the query
        // returns them.
        List<String> tableList = DBUtils.execute("show tables", rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        });

        List<Table> tables = new ArrayList<>();
        for (String table : tableList) {
            List<Table> fullColumns = loader.getFullColumns(table);
            // A null result from the loader is skipped, so a table without metadata is left out of
            // the page.
            if (fullColumns != null) {
                tables.addAll(fullColumns);
            }
        }

        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("tables",tables);
        paramMap.put("database", Context.getContext().getConnectionContext().getDatabase());

        //数据字典文件
        String result = FreemarkerUtils.getFreemarkerContentByTemplate("template_dd.ftl", paramMap);
        // Writes the page to destPath joined to "index.html" with a "/", replacing any file
        // already there.
        FileUtils.write(new File(destPath + "/index.html"),  result, "utf-8");
    }
}
