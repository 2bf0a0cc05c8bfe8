package cn.melnorio.boot.mybatis.datasource;

/**
 * DataSource 查找策略，通过寻求本地最新配置参数来决定使用 master 或者是 slave
 * <p>
 * <p>
 * 本地参数存储比如Apollo，通过param存储获得程序需要的key, product主要是应对多产品数据库模式，而isMaster 则决定动态变化的值
 *
 */
public abstract class DsLookupStrategy extends AbstractThreadLocalDataSource {

    /**
     * 查找识别dataSource
     *
     * @param isMaster 是否使用主库
     * @param product  数据库标识
     * @param key      配置参数的key
     */
    public abstract void lookup(boolean isMaster, String product, String key);


}
