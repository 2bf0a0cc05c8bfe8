/*
 * Base entity for MyBatis-Plus tables with a generic auto-increment id, creator and updater ids,
 * creation and update times, and a logical-delete flag. Each audit field carries @JsonIgnore on
 * both the field and its setter, so it is left out of JSON in both directions, while id and
 * isDelete stay visible.
 */
package cn.melnorio.boot.mybatis;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * Base entity with an auto-increment id, audit columns and a logical-delete flag. The time columns
 * are fill fields, so a MetaObjectHandler (e.g. MyBatisPlusConfigSample's) fills them.
 */
public class MyBatisModel<ID> {
    public static final String FIELD_CREATED_BY = "created_by";
    public static final String FIELD_CREATED_TIME = "created_time";
    public static final String FIELD_UPDATED_BY = "updated_by";
    public static final String FIELD_UPDATED_TIME = "updated_time";

    @TableId(type = IdType.AUTO)
    protected ID id;

    /**
     * Creator and updater ids are not fill fields, so they stay null unless the caller sets them.
     */
    @JsonIgnore
    @TableField(FIELD_CREATED_BY)
    protected Long createdBy;

    @JsonIgnore
    @TableField(value = FIELD_CREATED_TIME, fill = FieldFill.INSERT)
    protected Date createdTime;

    @JsonIgnore
    @TableField(FIELD_UPDATED_BY)
    protected Long updatedBy;

    @JsonIgnore
    @TableField(value = FIELD_UPDATED_TIME, fill = FieldFill.INSERT_UPDATE)
    protected Date updatedTime;

    @TableField("is_delete")
    @TableLogic(delval = "1", value = "0")
    protected Byte isDelete;

    public ID getId() {
        return id;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Long getUpdatedBy() {
        return updatedBy;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public Byte getIsDelete() {
        return isDelete;
    }

    public void setId(final ID id) {
        this.id = id;
    }

    @JsonIgnore
    public void setCreatedBy(final Long createdBy) {
        this.createdBy = createdBy;
    }

    @JsonIgnore
    public void setCreatedTime(final Date createdTime) {
        this.createdTime = createdTime;
    }

    @JsonIgnore
    public void setUpdatedBy(final Long updatedBy) {
        this.updatedBy = updatedBy;
    }

    @JsonIgnore
    public void setUpdatedTime(final Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setIsDelete(final Byte isDelete) {
        this.isDelete = isDelete;
    }
}
