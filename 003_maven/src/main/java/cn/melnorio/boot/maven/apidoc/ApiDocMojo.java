/*
 * Registers the Maven goal "apidoc", which needs no dependency resolution and forks no lifecycle
 * phase; its execute() only writes one info line to the build log and generates no files.
 */
package cn.melnorio.boot.maven.apidoc;

import cn.melnorio.boot.maven.AbstractGenerateMojo;

import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(name = "apidoc", requiresDependencyResolution = ResolutionScope.NONE)
@Execute(phase = LifecyclePhase.NONE)
public class ApiDocMojo extends AbstractGenerateMojo {
    @Override
    public void execute() {
        getLog().info("sorry apidoc generate not finished");
    }
}
