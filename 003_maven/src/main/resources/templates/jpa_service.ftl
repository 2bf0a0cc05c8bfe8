package ${classPackage};

import java.util.List;

<#list classImports as i>
import ${i};
</#list>
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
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
        return repository.findAll(Example.of(entity, ExampleMatcher.matching()
                .withIgnorePaths("createdBy", "createdTime", "updatedBy", "updatedTime")));
    }

    public ${modelPrefix}Entity select(${keyType} id) {
        return repository.findById(id).orElse(null);
    }

    public ${modelPrefix}Entity save(${modelPrefix}Entity entity) {
        return repository.save(entity);
    }

    public void delete(${keyType} id) {
        repository.deleteById(id);
    }
}
