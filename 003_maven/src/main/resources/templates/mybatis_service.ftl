package ${classPackage};

import java.util.List;

<#list classImports as i>
import ${i};
</#list>
import org.springframework.stereotype.Service;

/**
 * ${modelDesc}, generated at ${currentDateTime}
 */
@Service
public class ${modelPrefix}Service {

    private final ${modelPrefix}Repository repository;

    public ${modelPrefix}Service(${modelPrefix}Repository repository) {
        this.repository = repository;
    }

    public List<${modelPrefix}Entity> filter(${modelPrefix}Entity entity) {
        return repository.filter(entity);
    }

    public ${modelPrefix}Entity select(${keyType} id) {
        return repository.select(id);
    }

    public Integer save(${modelPrefix}Entity entity) {
        return entity.getId() == null ? repository.insert(entity) : repository.update(entity);
    }

    public Integer delete(${keyType} id) {
        return repository.delete(id);
    }
}
