/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.io;

import org.springframework.util.StringUtils;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * The last segment of a path or URI, e.g. "/a/b.png" gives "b.png".
     */
    public static String getFileName(String path) {
        return StringUtils.getFilename(path);
    }

    /**
     * The extension of a file name, with or without the dot; "" when it has none.
     */
    public static String getSuffix(String fileName, boolean withDot) {
        String ext = StringUtils.getFilenameExtension(fileName);
        if (ext == null) {
            return "";
        }
        return withDot ? "." + ext : ext;
    }
}
