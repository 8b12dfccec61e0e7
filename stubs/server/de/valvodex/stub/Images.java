/*
 * Part of the stand-in for the app's server (see StubServer), for the tests and the start
 * command: the PNG images it draws itself (avatars, the start background, captchas).
 */
package de.valvodex.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/** Drawn pixel by pixel, so no font is needed. */
final class Images {

    /** The digits 0-9 in a 5x7 grid, one row of 5 bits a number. */
    private static final int[][] DIGITS = {
            {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31},
            {31, 2, 4, 2, 1, 17, 14}, {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14},
            {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8}, {14, 17, 17, 14, 17, 17, 14},
            {14, 17, 17, 15, 1, 2, 12}};

    private Images() {
    }

    static FileStore.StoredFile png(String name, BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new FileStore.StoredFile(name, "image/png", out.toByteArray());
    }

    /** Head and shoulders on a ground of the gender's colour (rose for w, blue for m), shaded by seed. */
    static BufferedImage avatar(int seed, String gender) {
        float hue = ("m".equals(gender) ? 0.58f : 0.93f) + (seed % 5) * 0.02f;
        int ground = Color.HSBtoRGB(hue, 0.55f, 0.75f);
        int figure = Color.HSBtoRGB(hue, 0.15f, 0.97f);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                boolean head = Math.pow(x - 48, 2) + Math.pow(y - 38, 2) <= 18 * 18;
                boolean shoulders = Math.pow((x - 48) / 34.0, 2) + Math.pow((y - 100) / 34.0, 2) <= 1;
                image.setRGB(x, y, head || shoulders ? figure : ground);
            }
        }
        return image;
    }

    /** A vertical gradient from dark red to violet. */
    static BufferedImage background() {
        BufferedImage image = new BufferedImage(180, 320, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 320; y++) {
            int rgb = Color.HSBtoRGB(0.97f - y / 320f * 0.2f, 0.7f, 0.55f + y / 320f * 0.2f);
            for (int x = 0; x < 180; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    /** The digits of the code, dark on light, each moved up or down a little, with noise dots. */
    static BufferedImage captcha(String code, Random random) {
        int scale = 6;
        BufferedImage image = new BufferedImage(20 + code.length() * 38, 66, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, random.nextInt(9) == 0 ? 0x9098B0 : 0xF2F2EA);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            int[] rows = DIGITS[code.charAt(i) - '0'];
            int left = 10 + i * 38;
            int top = 6 + random.nextInt(10);
            for (int row = 0; row < 7; row++) {
                for (int column = 0; column < 5; column++) {
                    if ((rows[row] & (16 >> column)) != 0) {
                        for (int y = 0; y < scale; y++) {
                            for (int x = 0; x < scale; x++) {
                                image.setRGB(left + column * scale + x, top + row * scale + y, 0x202840);
                            }
                        }
                    }
                }
            }
        }
        return image;
    }
}
