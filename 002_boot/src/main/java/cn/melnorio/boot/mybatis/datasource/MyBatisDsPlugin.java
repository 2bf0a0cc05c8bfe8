package cn.melnorio.boot.mybatis.datasource;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 读写分离插件: 写语句与事务内的语句走主库, 其余读语句走从库
 * <p>
 * Before each statement it asks the DsLookupStrategy (the routing data source) to pick the data
 * source, with product "0" and the statement id as key; without a strategy it does nothing.
 */
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class MyBatisDsPlugin implements Interceptor {

    private static final String DEFAULT_PRODUCT = "0";

    private final DsLookupStrategy lookupStrategy;

    public MyBatisDsPlugin(DsLookupStrategy lookupStrategy) {
        this.lookupStrategy = lookupStrategy;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        if (lookupStrategy != null) {
            MappedStatement ms = (MappedStatement) invocation.getArgs()[0];
            boolean isMaster = ms.getSqlCommandType() != SqlCommandType.SELECT
                    || TransactionSynchronizationManager.isActualTransactionActive();
            lookupStrategy.lookup(isMaster, DEFAULT_PRODUCT, ms.getId());
        }
        try {
            return invocation.proceed();
        } finally {
            // Back on the master, so a transaction that begins later on this thread starts there.
            if (lookupStrategy != null) {
                AbstractThreadLocalDataSource.DataSourceTypeManager.set(DEFAULT_PRODUCT, true);
            }
        }
    }
}
