package cn.melnorio.boot.maven;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Parameters shared by the goals: the project's src/ folder and where config.xml sits in it.
 */
public abstract class AbstractGenerateMojo extends AbstractMojo {

    @Parameter(defaultValue = "${basedir}", readonly = true)
    protected File basedir;

    /**
     * Folder of config.xml relative to src/, ending with a separator, e.g. "main/resources/".
     */
    @Parameter(property = "configLocation", defaultValue = "main/resources/")
    protected String configLocation;

    @Parameter(defaultValue = "${project.build.directory}", readonly = true)
    protected File outputDirectory;

    /**
     * The project's src/ folder, ending with a separator.
     */
    protected String getSrcPath() {
        return new File(basedir, "src").getPath() + File.separator;
    }

    protected String getOutPutDir(String subDir) {
        return new File(outputDirectory, subDir).getPath();
    }
}
