/*
 * Mapped JPA superclass that adds the creator, the updater and their timestamps to the id from
 * JpaEntity. When auditing is enabled, Spring Data's AuditingEntityListener fills the annotated
 * fields on persist and update and overwrites these defaults. The constructor first seeds all four
 * fields through setCreateInfo, so a new entity already meets the not-null columns before the
 * listener runs. The setters return this for chaining.
 */
package cn.melnorio.boot.support;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * 创建、更新人,时间信息
 * 设置createInfo方法
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class BaseJpaEntity extends JpaEntity {

    private static final long serialVersionUID = 4614408434591285482L;

    /**
     * updatable = false keeps later updates from changing the creator column.
     */
    @CreatedBy
    @Column(name = "created_by", updatable = false, nullable = false, columnDefinition = "varchar(50) comment '创建人'")
    protected String createdBy;

    @JsonIgnore
    @CreatedDate
    @Column(name = "created_time", updatable = false, columnDefinition = "datetime comment '创建时间'")
    protected Date createdTime = new Date();

    @LastModifiedBy
    @Column(name = "updated_by", nullable = false, columnDefinition = "varchar(50) comment '更新人'")
    protected String updatedBy;

    @JsonIgnore
    @LastModifiedDate
    @Column(name = "updated_time", nullable = false, columnDefinition = "datetime comment '更新时间'")
    protected Date updatedTime = new Date();

    /**
     * Seeds both user fields with a fixed placeholder name, because created_by and updated_by
     * would otherwise start null despite nullable = false.
     */
    protected BaseJpaEntity() {
        setCreateInfo("wjee");
    }

    /**
     * set createx and updatex fields
     *
     * @param userInfo userInfo
     */
    protected void setCreateInfo(String userInfo) {
        setCreatedBy(userInfo);
        setUpdatedBy(userInfo);
        // One shared Date keeps the created and updated times equal for a fresh record.
        Date now = new Date();
        setCreatedTime(now);
        setUpdatedTime(now);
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

    public BaseJpaEntity setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    /**
     * JsonIgnore on the setter keeps incoming JSON from setting the timestamp.
     */
    @JsonIgnore
    public BaseJpaEntity setCreatedTime(final Date createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public BaseJpaEntity setUpdatedBy(final String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }

    @JsonIgnore
    public BaseJpaEntity setUpdatedTime(final Date updatedTime) {
        this.updatedTime = updatedTime;
        return this;
    }
}
