package ${classPackage};

<#list classImports as i>
import ${i};
</#list>
import org.springframework.stereotype.Repository;

import cn.melnorio.boot.autoconfigure.support.BaseMyBatisRepository;

/**
 * ${modelDesc}: runs the statements of the mapper whose namespace is this class, generated at ${currentDateTime}
 */
@Repository
public class ${modelPrefix}Repository extends BaseMyBatisRepository<${modelPrefix}Entity, ${keyType}> {
}
