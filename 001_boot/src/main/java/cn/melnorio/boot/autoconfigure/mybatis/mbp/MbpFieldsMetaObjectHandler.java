/*
 * Stamps the current time on audit fields during MyBatis-Plus auto-fill. Inserts set createdTime
 * and updatedTime, and updates set only updatedTime.
 */
package cn.melnorio.boot.autoconfigure.mybatis.mbp;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.util.Arrays;
import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;

/**
 * mybatisPlus对应插入字段
 */
public class MbpFieldsMetaObjectHandler implements MetaObjectHandler {

    /**
     * 新增自动填充属性
     *
     * @param metaObject 元对象
     */
    @Override
    public void insertFill(MetaObject metaObject) {
        String[] fillDateFields = {"createdTime", "updatedTime"};
        // Only names the entity has a setter for are filled, so entities without these fields pass
        // through untouched.
        Arrays.stream(fillDateFields).filter(metaObject::hasSetter)
                .forEach(item -> this.setFieldValByName(item, new Date(), metaObject));
    }

    /**
     * 更新自动填充属性
     *
     * @param metaObject 元对象
     */
    @Override
    public void updateFill(MetaObject metaObject) {
        // Creation time is left alone on update, so only the last-change stamp moves.
        String[] fillDateFields = {"updatedTime"};
        Arrays.stream(fillDateFields).filter(metaObject::hasSetter)
                .forEach(item -> this.setFieldValByName(item, new Date(), metaObject));
    }
}
