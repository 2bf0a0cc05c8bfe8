/*
 * MyBatis-Plus base model holding an id of generic type plus audit columns. The time columns are
 * marked for filling on insert, and on insert and update, which takes effect only through a
 * registered meta-object handler. The user columns have no fill rule, so the caller must set them.
 * All audit fields and their setters are hidden from JSON.
 */
package cn.melnorio.boot.support;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class MyBatisModel<ID> {

    /**
     * IdType.AUTO leaves the key to the database auto-increment, so callers leave it null before
     * insert.
     */
    @TableId(type = IdType.AUTO)
    protected ID id;

    @JsonIgnore
    @TableField("created_by")
    protected String createdBy;

    @JsonIgnore
    @TableField(value = "created_time", fill = FieldFill.INSERT)
    protected Date createdTime;

    @JsonIgnore
    @TableField("updated_by")
    protected String updatedBy;

    @JsonIgnore
    @TableField(value = "updated_time", fill = FieldFill.INSERT_UPDATE)
    protected Date updatedTime;

    public ID getId() {
        return id;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setId(final ID id) {
        this.id = id;
    }

    @JsonIgnore
    public void setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
    }

    @JsonIgnore
    public void setCreatedTime(final Date createdTime) {
        this.createdTime = createdTime;
    }

    @JsonIgnore
    public void setUpdatedBy(final String updatedBy) {
        this.updatedBy = updatedBy;
    }

    @JsonIgnore
    public void setUpdatedTime(final Date updatedTime) {
        this.updatedTime = updatedTime;
    }
}
