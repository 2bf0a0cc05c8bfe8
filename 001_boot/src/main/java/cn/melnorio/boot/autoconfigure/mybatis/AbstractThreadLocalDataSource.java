/*
 * Routes JDBC connections between master and slave data sources, per product. A subclass registers
 * each source through addDataSource inside fillDataSourceMapping. afterPropertiesSet then checks
 * for a master, hands every source to Spring's AbstractRoutingDataSource and initializes it.
 * Before a statement runs, DataSourceTypeManager.set(product, isWrite) puts into thread-locals
 * either the product's master key or a round-robin slave key. determineCurrentLookupKey reads that
 * key back. The product maps and the invocation counter are static, so all instances share them.
 */
package cn.melnorio.boot.autoconfigure.mybatis;

import cn.melnorio.boot.commons.math.NumberUtils;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.Assert;

/**
 * Mybatis 多数据源定义
 */
public abstract class AbstractThreadLocalDataSource extends AbstractRoutingDataSource {

    // 数据源调用计数器
    protected static AtomicLongMap ATOMIC_INVOKE_COUNT = AtomicLongMap.create();

    /**
     * Keys are data source ids, and the map becomes the routing targets.
     */
    protected Map<Object, Object> allDataSourceMap = Maps.newHashMap();

    /**
     * Holds one master per product, so a second master for the same product replaces the first.
     */
    private static Map<String, String> productMasterKeyMap = Maps.newHashMap();

    /**
     * Slave ids are kept in registration order, which the round-robin index relies on.
     */
    private static Map<String, List<String>> productSlaveKeyMap = Maps.newHashMap();

    /**
     * 数据源节点类型：主/从
     */
    public enum MasterSlave {
        MASTER,
        SLAVE
    }

    @Override
    public void afterPropertiesSet() {
        fillDataSourceMapping();
        // Both the mapping and the check must precede super.afterPropertiesSet, which resolves the
        // target map.
        Assert.isTrue(allDataSourceMap.size() > 0 && productMasterKeyMap.size() > 0, "请至少配置一个主节点数据源");
        this.setTargetDataSources(allDataSourceMap);
        super.afterPropertiesSet();
    }

    /**
     * 获取切换的数据库KEY，DataSourceTypeManager规则校验或设置的KEY
     */
    protected Object determineCurrentLookupKey() {
        // A thread that never called set gets the initial values: read mode is master and the key
        // is "".
        return DataSourceTypeManager.get();
    }

    /**
     * 添加数据源
     */
    protected abstract void fillDataSourceMapping();

    /**
     * 添加DataSource的对外方法
     *
     * @param dataSource     数据源对象
     * @param dataSourceId   数据源标识
     * @param dataSourceType 主-Master，从-Slave
     */
    protected void addDataSource(String product, DataSource dataSource, String dataSourceId, MasterSlave dataSourceType) {
        allDataSourceMap.put(dataSourceId, dataSource);
        // Comparing enum names ignoring case is equivalent to testing dataSourceType == MASTER.
        if (StringUtils.equalsIgnoreCase(dataSourceType.name(), MasterSlave.MASTER.name())) {
            productMasterKeyMap.put(product, dataSourceId);
            return;
        }
        // The first slave for a product creates its list, so a stored list is never empty.
        List<String> slaveKeyList = productSlaveKeyMap.get(product);
        if (slaveKeyList == null) {
            slaveKeyList = new ArrayList<>();
        }
        slaveKeyList.add(dataSourceId);
        productSlaveKeyMap.put(product, slaveKeyList);
    }

    /**
     * DataSourceHolder 维护AbstractRoutingDataSource中目标数据源的存取,ThreadLocal存储的KEY
     */
    public static class DataSourceTypeManager {

        // 数据源验证类型(false-进行Slave方式验证，true-进行Master方式验证)
        private static final ThreadLocal<Boolean> LOOK_TYPE = ThreadLocal.withInitial(() -> true);

        private static final ThreadLocal<String> MASTER_KEY = ThreadLocal.withInitial(() -> "");

        private static final ThreadLocal<String> SLAVE_KEY = ThreadLocal.withInitial(() -> "");

        /**
         * Reads whichever key matches the mode chosen by the last set call on this thread. Values
         * stay on the thread until the next set call.
         */
        public static String get() {
            if (!LOOK_TYPE.get()) {
                return SLAVE_KEY.get();
            }
            return MASTER_KEY.get();
        }

        public static void set(String product, boolean isWrite) {
            LOOK_TYPE.set(isWrite);
            if (isWrite) {
                // A product without a master stores a null key.
                MASTER_KEY.set(productMasterKeyMap.get(product));
                return;
            }
            // Writes have already returned, so nodeType is always SLAVE here. The counter key
            // looks like "order_SLAVE".
            String nodeType = isWrite ? MasterSlave.MASTER.name() : MasterSlave.SLAVE.name();
            // The counter is atomic and shared across threads, so concurrent reads still spread
            // over slaves.
            long count = ATOMIC_INVOKE_COUNT.getAndIncrement(product + "_" + nodeType);

            List<String> slaveKeyIds = productSlaveKeyMap.get(product);
            // Example: count 7 with 3 slaves gives 7 % 3 = 1, the second slave. A product with no
            // slaves yields a null list, and size() throws NullPointerException.
            int index = NumberUtils.longToInt(count % slaveKeyIds.size());
            SLAVE_KEY.set(slaveKeyIds.get(index));
        }
    }

}
