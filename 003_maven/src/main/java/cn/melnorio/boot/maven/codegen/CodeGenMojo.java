/*
 * Registers the Maven goal "codegen". It first loads the shared Context from the project's source
 * path and the configured location, then runs GeneratorFactory, which reads that Context back.
 * Code generation failures reach Maven as a MojoExecutionException.
 */
package cn.melnorio.boot.maven.codegen;

import cn.melnorio.boot.maven.AbstractGenerateMojo;
import cn.melnorio.boot.maven.commons.context.Context;
import cn.melnorio.boot.maven.commons.exceptions.CodeGenException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name = "codegen", requiresDependencyResolution = ResolutionScope.NONE)
@Execute(phase = LifecyclePhase.NONE)
public class CodeGenMojo extends AbstractGenerateMojo {

    @Override
    public void execute() throws MojoExecutionException {
        try {
            // This must run before generate(), because the factory and the coders read
            // Context.getContext() and do not take these settings as arguments.
            Context.loadContext(getSrcPath(), configLocation);
            GeneratorFactory.newinstance().generate();
        } catch (CodeGenException e) {
            // The error description becomes the Maven failure message; unchecked exceptions are
            // not caught here and propagate unchanged.
            throw new MojoExecutionException(e.getErrorDesc(), e);
        }
    }

}
