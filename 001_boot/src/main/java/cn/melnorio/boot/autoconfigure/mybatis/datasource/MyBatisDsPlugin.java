/*
 * Intercepts MyBatis Executor update and both query overloads. Before the statement runs, it
 * resolves the mapper type from the statement id and reads its annotation. It then decides between
 * master and replica and hands that choice, the product code and the SQL text to the
 * DsLookupStrategy. After the statement, it resets the thread's choice to master for the product.
 */
package cn.melnorio.boot.autoconfigure.mybatis.datasource;

import cn.melnorio.boot.autoconfigure.annotation.MyBatisRepository;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.ClassUtils;

/**
 * MyBatis 多数据源插件：执行语句前按 Mapper 上的 @MyBatisRepository 选择数据源。
 * datasource 为产品代码；readWriteSep 为 true 时，事务外的查询走从库，其余走主库。
 */
@Intercepts({
        // update covers insert, update and delete; the two query signatures cover both
        // Executor.query overloads.
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class})
})
public class MyBatisDsPlugin implements Interceptor {

    private final DsLookupStrategy lookupStrategy;

    public MyBatisDsPlugin(DsLookupStrategy lookupStrategy) {
        this.lookupStrategy = lookupStrategy;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Without a lookup strategy the statement runs on the data source as configured.
        if (lookupStrategy == null) {
            return invocation.proceed();
        }
        MappedStatement statement = (MappedStatement) invocation.getArgs()[0];
        // The mapper class is resolved by reflection on every call, with no caching.
        MyBatisRepository repository = findRepository(statement.getId());
        // An unannotated mapper gets an empty product code and, on the next line, always runs on
        // master.
        String product = repository == null ? "" : repository.datasource();
        boolean readWriteSep = repository != null && repository.readWriteSep();
        // With readWriteSep true, a SELECT outside a transaction gives isMaster false, so it goes
        // to the replica. The same SELECT inside an active transaction, or any INSERT, gives true.
        boolean isMaster = !readWriteSep
                || statement.getSqlCommandType() != SqlCommandType.SELECT
                || TransactionSynchronizationManager.isActualTransactionActive();
        // Renders the SQL for this parameter object only so the strategy receives the statement
        // text.
        String sql = statement.getBoundSql(invocation.getArgs()[1]).getSql();
        // The choice is made before proceed, and the finally block runs even when the statement
        // throws.
        lookupStrategy.lookup(isMaster, product, sql);
        try {
            return invocation.proceed();
        } finally {
            // Back on the master, so a transaction that begins later on this thread starts there.
            AbstractThreadLocalDataSource.DataSourceTypeManager.set(product, true);
        }
    }

    /**
     * 语句 id 为 "Mapper全限定名.方法名"
     */
    private MyBatisRepository findRepository(String statementId) {
        int index = statementId.lastIndexOf('.');
        // No dot, or a dot in first position, leaves no class name. For a.UserMapper.findById, the
        // name a.UserMapper is used.
        if (index <= 0) {
            return null;
        }
        try {
            Class<?> mapper = ClassUtils.forName(statementId.substring(0, index), ClassUtils.getDefaultClassLoader());
            // Reads the annotation on the mapper type itself; an annotation placed on a mapper
            // method is not seen.
            return mapper.getAnnotation(MyBatisRepository.class);
        } catch (ClassNotFoundException | LinkageError e) {
            // A class that cannot be found or linked is treated as unannotated, giving master and
            // an empty product code.
            return null;
        }
    }
}
