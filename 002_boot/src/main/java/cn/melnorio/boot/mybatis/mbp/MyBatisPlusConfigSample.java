/*
 * Registers a MyBatis-Plus interceptor chain and a handler that fills timestamp fields. The chain
 * runs MySQL pagination, then optimistic locking, then the guard against full-table update or
 * delete. The handler stamps createdTime and updatedTime on insert and only updatedTime on update.
 */
package cn.melnorio.boot.mybatis.mbp;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.util.Arrays;
import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatisPlus 配置项示例
 *
 */
@Configuration
@ConditionalOnClass(MybatisPlusInterceptor.class)
public class MyBatisPlusConfigSample {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        //分页插件
        PaginationInnerInterceptor paginationInnerInterceptor =
                new PaginationInnerInterceptor();
        //分页类型
        paginationInnerInterceptor.setDbType(DbType.MYSQL);
        //单页分页条数限制
        paginationInnerInterceptor.setMaxLimit(-1L);

        // Inner interceptors run in the order they are added, and the -1 max limit set above
        // leaves the page size uncapped.
        interceptor.addInnerInterceptor(paginationInnerInterceptor);
        //乐观锁
        interceptor.addInnerInterceptor(
                new OptimisticLockerInnerInterceptor());
        //阻止多数据的操作
        interceptor.addInnerInterceptor(
                new BlockAttackInnerInterceptor());

        return interceptor;
    }

    @Bean
    public MbpFieldsMetaObjectHandler getMbpFieldsMetaObjectHandler() {
        return new MbpFieldsMetaObjectHandler();
    }


    public static class MbpFieldsMetaObjectHandler implements MetaObjectHandler {
        @Override
        public void insertFill(final MetaObject metaObject) {
            // These are entity property names, not column names. The hasSetter filter skips
            // entities that lack them.
            String[] fillDateFields = {"createdTime", "updatedTime"};
            // setFieldValByName overwrites any value the entity already holds, so a time set by
            // the caller is replaced.
            Arrays.stream(fillDateFields)
                    .filter(metaObject::hasSetter)
                    .forEach(item -> this.setFieldValByName(item, new Date(), metaObject));
        }

        @Override
        public void updateFill(final MetaObject metaObject) {
            // Only updatedTime is stamped on update; createdTime is left as the entity holds it.
            String[] fillDateFields = {"updatedTime"};
            Arrays.stream(fillDateFields)
                    .filter(metaObject::hasSetter)
                    .forEach(item -> this.setFieldValByName(item, new Date(), metaObject));
        }
    }
}
