/*
 * Drives code generation for one module. It reads the module from the shared Context and, for each
 * enabled entity, runs six coders in a fixed order, each producing one kind of output.
 */
package cn.melnorio.boot.maven.codegen;

import cn.melnorio.boot.maven.codegen.generators.ControllerCoder;
import cn.melnorio.boot.maven.codegen.generators.EntityCoder;
import cn.melnorio.boot.maven.codegen.generators.MapperCoder;
import cn.melnorio.boot.maven.codegen.generators.ModelCoder;
import cn.melnorio.boot.maven.codegen.generators.RepositoryCoder;
import cn.melnorio.boot.maven.codegen.generators.ServiceCoder;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.context.EntityContext;
import cn.melnorio.boot.maven.commons.context.ModuleContext;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

/**
 * 代码生成工厂
 */
public class GeneratorFactory {

    public static GeneratorFactory newinstance() {
        return new GeneratorFactory();
    }

    /**
     * Returns without output when the module has no entities or is disabled; null entries in the
     * entity list are skipped rather than failing.
     */
    public void generate() throws CodeGenException {
        Context context = Context.getContext();
        ModuleContext moduleContext = context.getModuleContext();
        if (!moduleContext.existsEntities() || !moduleContext.isEnabled()) {
            return;
        }
        for (EntityContext entityContext : moduleContext.getEntityContextList()) {
            if (entityContext == null) {
                continue;
            }
            if (entityContext.isEnabled()) {
                generateSrc(entityContext);
            }
        }
    }

    /**
     * 输出Java文件
     *
     * @param entityContext
     * @throws CodeGenException
     */
    private void generateSrc(EntityContext entityContext) throws CodeGenException {
        // The coders run in this order. The first CodeGenException stops the remaining coders for
        // this entity and, because it propagates out of generate(), all later entities as well.
        new EntityCoder(entityContext).generate();
        new ModelCoder(entityContext).generate();
        new MapperCoder(entityContext).generate();
        new RepositoryCoder(entityContext).generate();
        new ServiceCoder(entityContext).generate();
        new ControllerCoder(entityContext).generate();
    }
}
