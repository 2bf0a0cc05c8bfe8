package cn.melnorio.boot.autoconfigure.mybatis;

import org.apache.ibatis.mapping.MappedStatement;

/**
 * MyBatis切换数据源
 */
public abstract class MyBatisDataSourceLookupStrategy extends AbstractThreadLocalDataSource {

    /**
     * 查找最终指定的数据源(可在AbstractRoutingDataSource中获取当前数据库key)
     *
     * @param mappedStatement
     * @param isWrite
     */
    public abstract void lookup(MappedStatement mappedStatement, boolean isWrite);

}
