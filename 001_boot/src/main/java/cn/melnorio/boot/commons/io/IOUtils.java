/*
 * Copies the files of a jar into a folder on disk. A folder inside the jar can be given, and then
 * only the files below it are copied, keeping their paths relative to that folder. The path is
 * first put in prefix form and the target folder is created. Each file entry is then filtered,
 * mapped to a target path, checked to stay inside the target folder and written.
 */
package cn.melnorio.boot.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * 工具类
 */
public class IOUtils extends org.apache.commons.io.IOUtils {
    /**
     * <p>将集合资源复制到指定到路径下</p>
     * <p>资源可以是集合内的目录</p>
     *
     * @param jarPath      加载到路径文件
     * @param resourcePath 资源路径(或文件夹路径)
     * @param savePath     保存路径
     */
    public static void copyJarResources(File jarPath, String resourcePath, String savePath) {
        // Declared outside the try so the finally block can close it; closeQuietly accepts null
        // when opening the jar failed.
        JarFile jarFile = null;
        try {
            // Jar entry names have no leading slash, so "/static" is cut to "static" before the
            // prefix match.
            if (StringUtils.startsWith(resourcePath, "/")) {
                resourcePath = resourcePath.substring(1);
            }
            // The trailing slash makes the prefix match a folder boundary: "static" becomes
            // "static/", so "staticfile.txt" is not copied. An empty path stays empty, so the
            // whole jar is copied.
            if (StringUtils.isNotEmpty(resourcePath) && !StringUtils.endsWith(resourcePath, "/")) {
                resourcePath = resourcePath + "/";
            }
            File saveDirectory = new File(savePath);
            if (saveDirectory.exists()) {
            } else {
                saveDirectory.mkdirs();
            }
            // Fails with IllegalArgumentException when mkdirs could not create the folder or the
            // path is a file; that exception is outside the IOException catch and propagates
            // unwrapped.
            Assert.isTrue(saveDirectory.isDirectory(), "保存路径必须为文件夹");
            // The canonical form resolves ".." and links, so the containment check below compares
            // real locations.
            File canonicalSaveDirectory = saveDirectory.getCanonicalFile();
            jarFile = new JarFile(jarPath);
            Enumeration<JarEntry> entries = jarFile.entries();
            /**
             * 遍历打包目录下到entry内容
             */
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String entryName = jarEntry.getName();
                /**
                 * 此处忽略目录,因为文件是按照目录结构存储到,不会丢失文件夹结构
                 */
                if (jarEntry.isDirectory()) {
                    // Folders need no copying because the file writer creates missing parent
                    // folders.
                    continue;
                }
                /**
                 * 匹配路径,去除路径外文件
                 */
                if (!StringUtils.isBlank(resourcePath) && !StringUtils.startsWith(entryName, resourcePath)) {
                    continue;
                }
                // Since the entry starts with the prefix, indexOf gives 0: "static/" and
                // "static/css/a.css" give "css/a.css". An empty prefix keeps the whole name.
                String saveFile = entryName.substring(entryName.indexOf(resourcePath) + resourcePath.length());
                File targetFile = new File(savePath + "/" + saveFile);
                // An entry such as "static/../../x" would resolve above the save folder and is
                // refused.
                if (!targetFile.getCanonicalFile().toPath().startsWith(canonicalSaveDirectory.toPath())) {
                    throw new IOException("Jar entry is outside of the save path: " + entryName);
                }
                /**
                 * 获得输入流
                 */
                InputStream inputStream = jarFile.getInputStream(jarEntry);
                /**
                 * 获得输出流
                 */
                FileUtils.writeByteArrayToFile(targetFile, toByteArray(inputStream));
            }
        } catch (IOException e) {
            // Any IO failure, including a refused entry, becomes unchecked; files already written
            // are left in place.
            throw new RuntimeException("Jar Resources Copy Fail", e);
        } finally {
            closeQuietly(jarFile);
        }
    }
}
