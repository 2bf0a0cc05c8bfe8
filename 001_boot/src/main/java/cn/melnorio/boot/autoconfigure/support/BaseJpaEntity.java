/*
 * Mapped superclass that gives JPA entities four audit columns: who created the row, when it was
 * created, who last updated it, and when. The Spring Data AuditingEntityListener is registered to
 * fill the annotated fields. The constructor already fills all four fields with a fixed user and
 * the current time, so the non-null columns have values before any listener runs. The raw Date
 * fields are hidden from JSON, and formatted string getters stand in for them.
 */
package cn.melnorio.boot.autoconfigure.support;

import cn.melnorio.boot.commons.utils.DateFormatUtils;
import cn.melnorio.boot.support.JpaEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * @class BaseJpaEntity
 * @description 基类实体
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class BaseJpaEntity extends JpaEntity implements Serializable {

  private static final long serialVersionUID = 3487641970658816538L;

  /**
   * updatable = false keeps this column out of UPDATE statements, so changing it after the first
   * insert never reaches the database.
   */
  @CreatedBy
  @Column(name = "created_by", updatable = false, nullable = false, columnDefinition = "varchar(50) comment '创建人'")
  protected String createdBy;

  /**
   * Jackson skips the raw Date; the public getCreatedTimeString getter exposes it as a formatted
   * string instead.
   */
  @JsonIgnore
  @CreatedDate
  @Column(name = "created_time", updatable = false, columnDefinition = "datetime comment '创建时间'")
  protected Date createdTime = new Date();

  /**
   * Unlike the created columns, this one is updatable, so it can change on every save.
   */
  @LastModifiedBy
  @Column(name = "updated_by", nullable = false, columnDefinition = "varchar(50) comment '更新人'")
  protected String updatedBy;

  @JsonIgnore
  @LastModifiedDate
  @Column(name = "updated_time", nullable = false, columnDefinition = "datetime comment '更新时间'")
  protected Date updatedTime = new Date();

  /**
   * The field initializers run first, and then setCreateInfo overwrites all four audit fields.
   */
  protected BaseJpaEntity() {
    setCreateInfo("wjee");
  }

  /**
   * A single Date is taken and used for both times, so a new entity starts with equal created and
   * updated times.
   */
  public void setCreateInfo(final String userInfo) {
    this.setCreatedBy(userInfo);
    this.setUpdatedBy(userInfo);
    final Date now = new Date();
    this.setCreatedTime(now);
    this.setUpdatedTime(now);
  }

  public String getUpdatedTimeString() {
    // Formatting is delegated to DateFormatUtils.datetime2string, which is given the current
    // updatedTime field.
    return DateFormatUtils.datetime2string(this.updatedTime);
  }

  public String getCreatedTimeString() {
    return DateFormatUtils.datetime2string(this.createdTime);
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

  public void setCreatedBy(final String createdBy) {
    this.createdBy = createdBy;
  }

  public void setCreatedTime(final Date createdTime) {
    this.createdTime = createdTime;
  }

  public void setUpdatedBy(final String updatedBy) {
    this.updatedBy = updatedBy;
  }

  public void setUpdatedTime(final Date updatedTime) {
    this.updatedTime = updatedTime;
  }
}
