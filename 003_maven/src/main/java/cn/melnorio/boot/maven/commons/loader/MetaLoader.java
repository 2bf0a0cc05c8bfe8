package cn.melnorio.boot.maven.commons.loader;

import cn.melnorio.boot.maven.commons.context.TableMetaData;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;
import cn.melnorio.boot.maven.commons.schema.Table;

import java.util.List;

/**
 * 数据库列读取
 */
public interface MetaLoader {

    /**
     * 获取全量的表字段信息
     *
     * @param tableName
     * @return
     * @throws CodeGenException
     */
    List<TableMetaData> getTableMetaData(String tableName) throws CodeGenException;

    /**
     * 获取标准表字段信息
     *
     * @param tableName
     * @return
     * @throws CodeGenException
     */
    List<Table> getFullColumns(String tableName) throws CodeGenException;
}
