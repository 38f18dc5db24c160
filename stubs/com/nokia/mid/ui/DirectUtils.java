/*
 * Stand-in for the handset's Nokia UI API (no registry serves it): draws 4444-ARGB pixels on a
 * Graphics as an RGB image, with their alpha when transparency is asked, mirrored for FLIP_HORIZONTAL.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12) & 0xF : 0xF;
                        int argb = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
                        rgb[row * width + (mirror ? width - 1 - col : col)] = argb;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
