package cn.melnorio.boot.autoconfigure.mybatis.datasource;

/**
 * 数据源策略规则
 */
public abstract class DsLookupStrategy extends AbstractThreadLocalDataSource {

    /**
     * 节点选择与标记
     *
     * @param isMaster 指定类型
     * @param product  产品代码系
     * @param sql      指定sql
     */
    public abstract void lookup(boolean isMaster, String product, String sql);
}
