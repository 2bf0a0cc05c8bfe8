/*
 * Tests three commons helpers. Jigsaw runs on generated white JPEG and PNG images, and
 * IOUtils.copyJarResources runs on a one-entry jar written into the JUnit temporary directory.
 * ReflectUtils.addLibraryPath is checked against java.library.path, which the last test restores.
 */
package cn.melnorio.boot.commons;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.commons.io.IOUtils;
import cn.melnorio.boot.commons.io.Jigsaw;
import cn.melnorio.boot.commons.reflect.ReflectUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The old utility library: slider puzzle, jar resource copy, library path.
 */
class CommonsUtilsTest {

    @TempDir
    Path dir;

    @Test
    void jigsawCutsAHoleInJpegAndPngBackgrounds() throws IOException {
        // White pixels of the piece turn transparent in the background that is handed out.
        BufferedImage big = ImageIO.read(new ByteArrayInputStream(new Jigsaw(whiteImage(BufferedImage.TYPE_INT_RGB, "jpg")).getBigPicBytes()));
        // The JPEG input has no alpha channel, so the returned background must carry one for a
        // transparent hole to exist.
        assertThat(big.getColorModel().hasAlpha()).isTrue();
        boolean hole = false;
        for (int x = 0; x < big.getWidth() && !hole; x++) {
            for (int y = 0; y < big.getHeight() && !hole; y++) {
                // The top byte of getRGB is alpha, so 0x00FFFFFF counts as a hole and 0xFFFFFFFF
                // does not; both loops stop at the first hole.
                hole = (big.getRGB(x, y) >>> 24) == 0;
            }
        }
        assertThat(hole).isTrue();
        assertThat(new Jigsaw(whiteImage(BufferedImage.TYPE_INT_ARGB, "png")).getBigPicBytes()).isNotEmpty();
    }

    private static byte[] whiteImage(int type, String format) throws IOException {
        // 480x240 filled white, so every pixel any piece covers is white.
        BufferedImage image = new BufferedImage(480, 240, type);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 480, 240);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    void copyJarResourcesWithAnEmptyPathCopiesTheWholeJar() throws IOException {
        File jar = dir.resolve("r.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("static/a.txt"));
            out.write("a".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // An empty prefix copies every entry with its directory, so static/a.txt lands under
        // out/static.
        IOUtils.copyJarResources(jar, "", dir.resolve("out").toString());
        assertThat(dir.resolve("out/static/a.txt")).hasContent("a");
    }

    @Test
    void addLibraryPathJoinsWithThePlatformSeparator() {
        String before = System.getProperty("java.library.path");
        // The property is read afterwards even if this call throws, which the catch below allows.
        try {
            ReflectUtils.addLibraryPath("/opt/sigar");
        } catch (RuntimeException e) {
            // This JDK keeps no sys_paths cache to clear; the property is set before that.
        }
        String after = System.getProperty("java.library.path");
        // Restored before asserting, so a failing check still leaves the JVM property as it was.
        System.setProperty("java.library.path", before);
        assertThat(after).isEqualTo(before + File.pathSeparator + "/opt/sigar");
    }
}
