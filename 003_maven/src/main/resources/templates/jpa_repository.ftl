package ${classPackage};

<#list classImports as i>
import ${i};
</#list>
import cn.melnorio.boot.support.BaseJpaRepository;

/**
 * ${modelDesc}, generated at ${currentDateTime}
 */
public interface ${modelPrefix}Repository extends BaseJpaRepository<${modelPrefix}Entity, ${keyType}> {
}
