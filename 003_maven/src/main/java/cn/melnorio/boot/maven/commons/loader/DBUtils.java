/*
 * Runs a single SQL query per call. Each call uses the connection settings held in the global
 * Context and opens and closes its own connection. The ResultSet goes to a Callback, which turns
 * the rows into a list, and the result, statement and connection are closed afterwards. Failures
 * become CodeGenException according to their kind. A CodeGenException raised inside, whether from
 * an unsupported platform or from the callback, passes through unchanged.
 */
package cn.melnorio.boot.maven.commons.loader;

import cn.melnorio.boot.maven.commons.context.ConnectionContext;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

import com.mysql.cj.jdbc.Driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库操作类
 *
 */
public class DBUtils {

    /**
     * 执行查询（使用全局上下文的连接信息）
     *
     * @param sql
     * @param callback
     * @return
     * @throws CodeGenException
     */
    public static <T> List<T> execute(String sql, Callback<T> callback) throws CodeGenException {
        Connection conn = null;
        Statement stat = null;
        ResultSet rs = null;
        try {
            //从全局上下文获取连接信息
            ConnectionContext connectionContext = Context.getContext().getConnectionContext();
            String url = connectionContext.getURL();
            String username = connectionContext.getUsername();
            String password = connectionContext.getPassword();

            // getDriver throws for any platform other than "mysql" (case-insensitive). Loading the
            // MySQL driver class makes it known to DriverManager.
            Class.forName(getDriver(connectionContext.getPlatform()));// 动态加载mysql驱动
            conn = DriverManager.getConnection(url, username, password);
            stat = conn.createStatement();
            rs = stat.executeQuery(sql);
            // The callback must read all rows before it returns, because the ResultSet is closed
            // in finally straight after.
            return callback.handle(rs);
        } catch (ClassNotFoundException e) {
            throw new CodeGenException("数据库驱动不存在", e);
        } catch (CodeGenException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodeGenException("JDBC异常", e);
        } catch (Exception e) {
            throw new CodeGenException("数据库字段列表读取异常", e);
        } finally {
            try {
                // The resources are closed in the reverse order to how they were opened. Any that
                // were never opened are still null and are skipped.
                if (rs != null) rs.close();
                if (stat != null) stat.close();
                if (conn != null) conn.close();
            } catch (Exception e) {
                throw new CodeGenException("释放资源异常", e);
            }
        }

    }

    private static String getDriver(String platform) throws CodeGenException {
        if (StringUtils.equalsIgnoreCase(platform, "mysql")) {
            return Driver.class.getName();
        } else {
            throw new CodeGenException("不支持的数据库平台");
        }
    }


    /**
     * Turns the rows of an open ResultSet into a list. It may throw SQLException or
     * CodeGenException, and DBUtils.execute handles both.
     */
    public interface Callback<T> {
        List<T> handle(ResultSet rs) throws SQLException, CodeGenException;
    }

}
