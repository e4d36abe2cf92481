// Stand-in for the device's Nokia UI API (no registry serves it): only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /**
     * Wraps the Graphics: pixels are widened to ARGB 8888 and drawn with drawRGB.
     */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                    int height, int manipulation, int format) {
                if (format != 4444 || manipulation != 0) {
                    throw new IllegalArgumentException("format " + format + ", manipulation " + manipulation);
                }
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int pixel = pixels[offset + row * scanlength + col] & 0xffff;
                        // Each 4-bit channel n becomes n * 17, so 0xF becomes 0xFF.
                        int wide = 0;
                        for (int shift = 12; shift >= 0; shift -= 4) {
                            wide = wide << 8 | ((pixel >> shift) & 0xf) * 17;
                        }
                        argb[row * width + col] = transparency ? wide : wide | 0xff000000;
                    }
                }
                graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
