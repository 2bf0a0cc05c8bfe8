/*
 * Builds a slider-puzzle image pair from one background image. The piece is a square with a circle
 * added past its top edge, another past its right edge and one cut from inside its left edge. The
 * piece is placed at a random spot. The constructor decodes the image and runs generate once,
 * which copies the piece pixels into a narrow slider image and resets the alpha of those pixels in
 * the background. The two getters then encode each result as PNG.
 */
package cn.melnorio.boot.commons.io;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomUtils;

/**
 * All sizes are in pixels; with the defaults the square is 60 wide and the circles have radius 10.
 */
public class Jigsaw {
    private Integer sliderBlockWith = 60;
    private Integer sliderBlockOffset = 30;
    private Integer sliderCircleR = 20;
    private Integer sliderCircleOffset = 5;
    /**
     * Top-left corner of the square, picked randomly in generate.
     */
    private Integer blockX, blockY;
    /**
     * Defaults only; the constructor replaces both with the real image size.
     */
    private Integer bigPicWith = 480;
    private Integer bigPicHeight = 240;
    private BufferedImage backgroundImg;// 背景图
    private BufferedImage sliderImg;// 滑块图

    public Jigsaw(byte[] backgroundBytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(backgroundBytes));
        bigPicWith = image.getWidth();
        bigPicHeight = image.getHeight();
        // Drawn into an image with alpha, so the cut-out shows even on a JPEG, which has none.
        backgroundImg = new BufferedImage(bigPicWith, bigPicHeight, BufferedImage.TYPE_INT_ARGB);
        backgroundImg.createGraphics().drawImage(image, 0, 0, null);
        generate();
    }

    private void generate() throws IOException {

        // RandomUtils.nextInt has an exclusive upper bound and throws IllegalArgumentException
        // when start exceeds end. A 480-wide image gives x in [90, 415); the width must be at
        // least 155 and the height at least 75.
        blockX = RandomUtils.nextInt(sliderBlockWith + sliderBlockOffset, bigPicWith - sliderBlockWith - sliderCircleOffset);
        blockY = RandomUtils.nextInt(10, bigPicHeight - sliderBlockWith - sliderCircleOffset);
        System.err.println(blockX + "__" + blockY);
        // Mask indexed [x][y]: 1 marks pixels of the piece, 0 everything else.
        int[][] points = new int[bigPicWith][bigPicHeight];

        int circleAx = blockX + sliderBlockWith / 2;
        int circleAy = blockY - sliderCircleOffset;
        int circleBx = blockX + sliderBlockWith + sliderCircleOffset;
        int circleBy = blockY + sliderBlockWith / 2;
        int circleCx = blockX + sliderCircleOffset;
        int circleCy = blockY + sliderBlockWith / 2;

        for (int x = 0; x < bigPicWith; x++) {
            for (int y = 0; y < bigPicHeight; y++) {
                // The radius is sliderCircleR / 2 = 10 by integer division; each test compares
                // squared distance with 100.
                boolean isExcludeC = Math.pow(x - circleCx, 2) + Math.pow(y - circleCy, 2) <= Math.pow(sliderCircleR / 2, 2);
                boolean isIncludeA = Math.pow(x - circleAx, 2) + Math.pow(y - circleAy, 2) <= Math.pow(sliderCircleR / 2, 2);
                boolean isIncludeB = Math.pow(x - circleBx, 2) + Math.pow(y - circleBy, 2) <= Math.pow(sliderCircleR / 2, 2);
                // Both bounds are inclusive, so the square spans 61 pixels per side.
                boolean isIncludeBlock = x >= blockX && x <= blockX + sliderBlockWith && y >= blockY && y <= blockY + sliderBlockWith;
                if (isIncludeA || isIncludeB || (isIncludeBlock && !isExcludeC)) {
                    points[x][y] = 1;
                } else {
                    points[x][y] = 0;
                }
            }
        }

        // With the defaults 60 + 10 + 5 + 10 = 85, wide enough for the square plus the right
        // circle.
        int sliderWidth = sliderBlockWith + sliderCircleR / 2 + sliderCircleOffset + 10;

        sliderImg = new BufferedImage(sliderWidth, bigPicHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D gd = sliderImg.createGraphics();
        // Replaced by a translucent image of the same size; the first image only supplies the
        // device configuration, so unused slider pixels stay transparent.
        sliderImg = gd.getDeviceConfiguration().createCompatibleImage(sliderWidth, bigPicHeight, Transparency.TRANSLUCENT);
        for (int x = 0; x < bigPicWith; x++) {
            for (int y = 0; y < bigPicHeight; y++) {
                if (points[x][y] == 1) {
                    int rgb = backgroundImg.getRGB(x, y);
                    // Shifts the piece so the square's left edge lands at column 5; the right
                    // circle reaches blockX + 75, which maps to column 80, inside the 85-pixel
                    // width.
                    sliderImg.setRGB(x - blockX + 5, y, rgb);

                    // Shift binds tighter than &, so each line reads one 8-bit channel: red,
                    // green, blue.
                    int r = 0xFF & rgb >> 16;
                    int g = 0xFF & rgb >> 8;
                    int b = 0xFF & rgb;

                    int alpha = 255;
                    // A piece pixel with all three channels at 210 or more becomes fully
                    // transparent in the background; any other piece pixel becomes fully opaque.
                    if (r >= 210 && g >= 210 && b >= 210) {
                        alpha = 0;
                    }

                    // Keeps the original colour bits and replaces only the alpha byte.
                    int newRgb = (alpha << 24) | (rgb & 0xffffff);
                    backgroundImg.setRGB(x, y, newRgb);
                }
            }
        }
    }


    public byte[] getBigPicBytes() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG, as the slider: it keeps the alpha of the cut-out, which no JPEG writer takes.
        ImageIO.write(backgroundImg, "png", outputStream);
        return outputStream.toByteArray();
    }

    /**
     * PNG keeps the transparent area around the piece.
     */
    public byte[] getSliderBytes() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(sliderImg, "png", outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Demo that reads a fixed local file and writes both outputs next to it.
     */
    public static void main(String[] args) throws IOException {

        Jigsaw jigsaw = new Jigsaw(FileUtils.readFileToByteArray(new File("E:/test/bg2.jpg")));
        byte[] big = jigsaw.getBigPicBytes();
        byte[] small = jigsaw.getSliderBytes();
        FileUtils.writeByteArrayToFile(new File("E:/pin-0-0.png"), big);
        FileUtils.writeByteArrayToFile(new File("E:/pin-0-1.png"), small);

    }

}
