/*
 * Chooses the metadata loader for the database platform held in the global Context. Only MySQL is
 * supported, and any other platform throws CodeGenException.
 */
package cn.melnorio.boot.maven.commons.loader;

import cn.melnorio.boot.maven.commons.context.ConnectionContext;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

/**
 * metaloader
 */
public class MetaLoaderFactory {
    /**
     * 获取源数据导入器
     *
     * @return
     */
    public static MetaLoader getLoader() throws CodeGenException {
        ConnectionContext connectionContext = Context.getContext().getConnectionContext();
        //此处目前只支持mysql
        if (connectionContext.isMySql()) {
            // Each call returns a new instance. MySqlMetaLoader has no fields, so instances are
            // interchangeable.
            return new MySqlMetaLoader();
        }
        throw new CodeGenException("不支持的数据库类型");
    }

}
