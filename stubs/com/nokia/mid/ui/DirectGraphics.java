/*
 * Stand-in for the handset's Nokia UI API (no registry serves it): the one drawing call the game makes.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
