package ${classPackage};

import java.util.List;

<#list classImports as i>
import ${i};
</#list>
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ${modelDesc}, generated at ${currentDateTime}
 */
@Controller
@RequestMapping("${baseRequestMapping}")
public class ${modelPrefix}Controller {

    private final ${modelPrefix}Service service;

    public ${modelPrefix}Controller(${modelPrefix}Service service) {
        this.service = service;
    }

    @GetMapping("/page")
    public String page() {
        return "<#if module?has_content>${module}/</#if><#if submodule?has_content>${submodule}/</#if>${resourcePrefix}-page";
    }

    @ResponseBody
    @GetMapping("/list")
    public List<${modelPrefix}Entity> list(${modelPrefix}Entity entity) {
        return service.filter(entity);
    }

    @ResponseBody
    @GetMapping("/{id}")
    public ${modelPrefix}Entity get(@PathVariable ${keyType} id) {
        return service.select(id);
    }

    @ResponseBody
    @PostMapping
    public Object save(@RequestBody ${modelPrefix}Entity entity) {
        return service.save(entity);
    }

    @ResponseBody
    @DeleteMapping("/{id}")
    public void delete(@PathVariable ${keyType} id) {
        service.delete(id);
    }
}
