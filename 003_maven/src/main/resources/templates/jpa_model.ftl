package ${classPackage};

import java.io.Serializable;
<#list classImports as i>
import ${i};
</#list>

/**
 * ${modelDesc}, generated at ${currentDateTime}
 */
public class ${modelPrefix}${domainSuffix} implements Serializable {
<#list classMetaDataList as m>

    /** ${m.comment!} */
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
