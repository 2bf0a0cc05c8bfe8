/*
 * Routes each connection to a master or slave DataSource chosen per thread. Subclasses register
 * pools with addDataSource inside fillDataSourceMapping, which afterPropertiesSet runs before
 * handing the map to Spring's routing base. DataSourceTypeManager.set then stores a key for the
 * current thread, and determineCurrentLookupKey reads it for each connection. The product-to-key
 * maps and the slave counter are static, so all instances and threads share them.
 */
package cn.melnorio.boot.mybatis.datasource;

import cn.melnorio.commons.lang.NumberUtils;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.CollectionUtils;

/**
 * 按线程选择主库或从库的路由数据源
 *
 */
public abstract class AbstractThreadLocalDataSource extends AbstractRoutingDataSource {
    /**
     * Per-product count of slave selections, which drives the round-robin in
     * DataSourceTypeManager.set.
     */
    private static final AtomicLongMap<String> ATOMIC_INVOKE_COUNT = AtomicLongMap.create();
    private final Map<Object, Object> allDataSourceMap = Maps.newHashMap();
    private static final Map<String, String> productMasterKeyMap = Maps.newHashMap();
    private static final Map<String, List<String>> productSlaveKeyMap = Maps.newHashMap();

    @Override
    public void afterPropertiesSet() {
        // The map has to be filled before super.afterPropertiesSet, because the base class
        // resolves its targets at that point and would not route to pools added later.
        fillDataSourceMapping();
        setTargetDataSources(allDataSourceMap);
        super.afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Until set() runs on a thread, this is "", which matches no registered key, so the default
        // target (the first master added) serves.
        return DataSourceTypeManager.get();
    }

    /**
     * 填充需要加载的DataSource
     */
    protected abstract void fillDataSourceMapping();

    /**
     * 将DataSource添加到数据库映射表里
     *
     * @param product          用于区分不同的产品，在products 为动态的情况下，均是使用0,若是区分不同的数据源则按照顺序填充
     * @param masterDataSource 主库
     * @param slaveDataSources 从库列表
     */
    protected void addDataSource(final String product, final DataSource masterDataSource, final List<DataSource> slaveDataSources) {
        // Keys follow "<product>_master" and "<product>_slave_<n>". For example, product "0" with
        // two slaves gives 0_master, 0_slave_0 and 0_slave_1.
        String masterDsId = product + "_master";
        allDataSourceMap.put(masterDsId, masterDataSource);
        productMasterKeyMap.put(product, masterDsId);
        // A thread starts in master mode: the first master is the default target.
        if (allDataSourceMap.size() == 1) {
            setDefaultTargetDataSource(masterDataSource);
        }

        // Copying into a new list lets a null slave list be treated as empty.
        List<DataSource> slaveDsList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(slaveDataSources)) {
            slaveDsList.addAll(slaveDataSources);
        }
        slaveDsList.forEach(item -> {
            String slaveDsId = product + "_slave_" + slaveDsList.indexOf(item);
            allDataSourceMap.put(slaveDsId, item);
            //increase slaveKeyList
            List<String> slaveKeyList = productSlaveKeyMap.get(product);
            if (slaveKeyList == null) {
                slaveKeyList = new ArrayList<>();
            }
            slaveKeyList.add(slaveDsId);
            productSlaveKeyMap.put(product, slaveKeyList);
        });
    }

    /**
     * dataSource 管理类，通过多线程方式，保持已配置的Mode
     */
    public static class DataSourceTypeManager {
        private static final ThreadLocal<Boolean> LOOK_TYPE = ThreadLocal.withInitial(() -> true);
        private static final ThreadLocal<String> MASTER_KEY = ThreadLocal.withInitial(() -> "");
        private static final ThreadLocal<String> SLAVE_KEY = ThreadLocal.withInitial(() -> "");

        public static String get() {
            return LOOK_TYPE.get() ? MASTER_KEY.get() : SLAVE_KEY.get();
        }

        /**
         * Call this on the thread before it runs queries; the choice stays on that thread until
         * the next call. Slave mode expects at least one slave registered for the product. With
         * two slaves, successive calls for that product, across all threads, pick indices 0, 1, 0,
         * 1.
         */
        public static void set(final String product, boolean isMaster) {
            LOOK_TYPE.set(isMaster);
            if (isMaster) {
                MASTER_KEY.set(productMasterKeyMap.get(product));
            } else {
                long count = ATOMIC_INVOKE_COUNT.getAndIncrement(product);
                List<String> slaveKeyIds = productSlaveKeyMap.get(product);
                int index = NumberUtils.longToInt(count % slaveKeyIds.size());
                SLAVE_KEY.set(slaveKeyIds.get(index));
            }
        }
    }
}
