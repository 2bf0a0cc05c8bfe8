/*
 * Maven goal "datadict" loads the generator context from the source path and the configured
 * location, then writes the data dictionary into the "dictionary" output directory, with no
 * dependency resolution and no lifecycle phase bound.
 */
package cn.melnorio.boot.maven.dictionary;

import cn.melnorio.boot.maven.AbstractGenerateMojo;
import cn.melnorio.boot.maven.commons.context.Context;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name = "datadict", requiresDependencyResolution = ResolutionScope.NONE)
@Execute(phase = LifecyclePhase.NONE)
public class DataDictMojo extends AbstractGenerateMojo {

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            // The context must be loaded first, because the generator reads the connection's
            // database name from it.
            Context.loadContext(getSrcPath(), configLocation);
            new DDGenerator().generate(getOutPutDir("dictionary"));
        } catch (Exception e) {
            // A failed generation fails the build.
            throw new MojoExecutionException("data dictionary generate fail", e);
        }
    }
}
