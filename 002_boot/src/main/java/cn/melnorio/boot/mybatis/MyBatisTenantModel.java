/*
 * Adds a tenant_id column, typed like the id, to the base entity's audit and logical-delete
 * fields.
 */
package cn.melnorio.boot.mybatis;

import com.baomidou.mybatisplus.annotation.TableField;

public class MyBatisTenantModel<ID> extends MyBatisModel<ID> {

    @TableField("tenant_id")
    protected ID tenantId;


    public ID getTenantId() {
        return tenantId;
    }

    public void setTenantId(final ID tenantId) {
        this.tenantId = tenantId;
    }
}
