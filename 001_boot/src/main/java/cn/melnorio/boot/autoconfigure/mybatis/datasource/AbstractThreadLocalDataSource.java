/*
 * Routes each JDBC connection request to one registered data source chosen per thread. A subclass
 * registers its nodes in fillDataSourceMapping by calling addDataSource, and afterPropertiesSet
 * then hands the collected map to the routing parent. Before running SQL, a caller picks master or
 * slave with DataSourceTypeManager.set. determineCurrentLookupKey then reads that thread-local
 * choice. The master and slave key maps and the per-product slave call counter are static, so
 * every instance and thread shares them.
 */
package cn.melnorio.boot.autoconfigure.mybatis.datasource;

import cn.melnorio.boot.commons.math.NumberUtils;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.CollectionUtils;

public abstract class AbstractThreadLocalDataSource extends AbstractRoutingDataSource {

    /**
     * 数据库节点动态请求次数计算，避免固定master还是第一个slave命中
     */
    private final static AtomicLongMap<String> ATOMIC_INVOKE_COUNT = AtomicLongMap.create();
    /**
     * 全部动态数据源
     * key = 产品代码系那（-_master,-_slave_0,-_slave_1）
     * value = DataSource数据源
     */
    private final Map<Object, Object> allDataSourceMap = Maps.newHashMap();
    /**
     * master 数据源列表
     */
    private final static Map<String, String> productMasterKeyMap = Maps.newHashMap();
    /**
     * slave 数据源列表
     */
    private final static Map<String, List<String>> productSlaveKeyMap = Maps.newHashMap();

    @Override
    public void afterPropertiesSet() {
        // Registration has to finish before super.afterPropertiesSet, because the Spring routing
        // parent resolves its target map there; sources added after that call would never be
        // selected.
        fillDataSourceMapping();
        this.setTargetDataSources(allDataSourceMap);
        super.afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // A key that is null or not found in the map falls back to the default target, the first
        // master added.
        return DataSourceTypeManager.get();
    }

    /**
     * 主从节点初始化
     */
    protected abstract void fillDataSourceMapping();

    /**
     * 添加数据源
     *
     * @param product          产品代码系
     * @param masterDataSource 主数据源 唯一
     * @param slaveDataSources 从数据源列表
     */
    protected void addDataSource(String product, DataSource masterDataSource, List<DataSource> slaveDataSources) {
        // Keys follow the pattern product plus suffix, so product "order" gives "order_master",
        // then "order_slave_0", "order_slave_1" for its slaves.
        String masterDsId = product + "_master";
        allDataSourceMap.put(masterDsId, masterDataSource);
        productMasterKeyMap.put(product, masterDsId);
        // A thread starts in master mode: the first master is the default target.
        if (allDataSourceMap.size() == 1) {
            setDefaultTargetDataSource(masterDataSource);
        }

        List<DataSource> slaveDsList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(slaveDataSources)) {
            slaveDsList.addAll(slaveDataSources);
        }

        slaveDsList.forEach(item -> {
            // The suffix is the slave's position in the list, so the third slave of "order"
            // becomes "order_slave_2".
            String slaveDsId = product + "_slave_" + slaveDsList.indexOf(item);
            allDataSourceMap.put(slaveDsId, item);

            //三步流程
            List<String> slaveKeyList = productSlaveKeyMap.get(product);
            // The list is fetched or created, so a second call for the same product appends its
            // slaves to the ones already registered.
            if (slaveKeyList == null) {
                slaveKeyList = new ArrayList<>();
            }
            slaveKeyList.add(slaveDsId);
            productSlaveKeyMap.put(product, slaveKeyList);
        });
    }

    /**
     * 数据源决策与注册
     */
    public static class DataSourceTypeManager {
        /**
         * Values stay on the thread until the next set call. Before any call, the key is empty and
         * matches no registered entry, so the default target (the first master added) serves.
         */
        private static final ThreadLocal<Boolean> LOOK_TYPE = ThreadLocal.withInitial(() -> true);
        private static final ThreadLocal<String> MASTER_KEY = ThreadLocal.withInitial(() -> "");
        private static final ThreadLocal<String> SLAVE_KEY = ThreadLocal.withInitial(() -> "");

        public static String get() {
            return LOOK_TYPE.get() ? MASTER_KEY.get() : SLAVE_KEY.get();
        }

        public static void set(String product, boolean isMaster) {
            LOOK_TYPE.set(isMaster);

            //判定master数据源
            if (isMaster) {
                // An unregistered product gives a null key here, which routes to the default
                // target.
                MASTER_KEY.set(productMasterKeyMap.get(product));
                return;
            }

            // getAndIncrement returns the count before incrementing, so the first call for a
            // product uses slave 0. The counter is shared by all threads, giving round-robin
            // across them; with two slaves, count 5 gives 5 % 2 = 1, so "_slave_1".
            long count = ATOMIC_INVOKE_COUNT.getAndIncrement(product);
            // The product must have at least one registered slave, since both the list lookup and
            // the modulo depend on it.
            List<String> slaveKeyIds = productSlaveKeyMap.get(product);
            // The remainder is always below the list size, so narrowing it to int cannot lose
            // digits.
            int index = NumberUtils.longToInt(count % slaveKeyIds.size());

            SLAVE_KEY.set(slaveKeyIds.get(index));
        }
    }
}
