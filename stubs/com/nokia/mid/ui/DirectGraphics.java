// Stand-in for the device's Nokia UI API (no registry serves it): only what the game calls.
package com.nokia.mid.ui;

/**
 * Pixel drawing on top of a MIDP Graphics.
 */
public interface DirectGraphics {
    /**
     * Draws width x height pixels from the array, row by row, starting at offset with scanlength
     * entries a row. Only manipulation 0 (none) and format 4444 (16-bit pixels, 4 bits each of
     * alpha, red, green and blue) are handled.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format);
}
