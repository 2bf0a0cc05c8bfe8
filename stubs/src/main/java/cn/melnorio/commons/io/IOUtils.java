/*
 * Stand-in for the maker's commons library (cn.melnorio.commons), which is not served: written
 * from its callers in this repository, with only the members they call.
 */
package cn.melnorio.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * commons-io IOUtils, reading text as UTF-8 by default.
 */
public class IOUtils extends org.apache.commons.io.IOUtils {

    public static String toString(InputStream input) throws IOException {
        return toString(input, StandardCharsets.UTF_8);
    }
}
