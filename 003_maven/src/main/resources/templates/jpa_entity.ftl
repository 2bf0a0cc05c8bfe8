package ${classPackage};

<#list classImports as i>
import ${i};
</#list>
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import cn.melnorio.boot.support.BaseJpaEntity;

/**
 * ${modelDesc}, generated at ${currentDateTime}
 */
@Entity
@Table(name = "${table}")
public class ${modelPrefix}Entity extends BaseJpaEntity {
<#list classMetaDataList as m>

    /** ${m.comment!} */
    @Column(name = "${m.columnName}")
    private ${m.javaTypeClassSimpleName} ${m.javaName};
</#list>
<#list classMetaDataList as m>

    public ${m.javaTypeClassSimpleName} get${m.javaName?cap_first}() {
        return ${m.javaName};
    }

    public void set${m.javaName?cap_first}(${m.javaTypeClassSimpleName} ${m.javaName}) {
        this.${m.javaName} = ${m.javaName};
    }
</#list>
}
