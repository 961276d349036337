/*
 * Turns a colour-map name into a 256-entry IndexColorModel. Two maps are computed from formulas,
 * other names go to ImageJ's LutLoader, and anything without a 256-entry table falls back to a
 * gray ramp.
 */
package dalvaRex;

import ij.plugin.LutLoader;

import java.awt.Color;
import java.awt.image.IndexColorModel;

/**
 * Builds the 256-entry colour maps named in BX.lutNames. "Red Hot" and "Rainbow" are computed
 * here; the others are ImageJ's built-in tables (LutLoader.getLut, which takes "Fire", "Grays",
 * "Ice", "Spectrum", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow" in any case).
 */
class LutBuilder {
    final BX owner;

    LutBuilder(BX bx) {
        owner = bx;
    }

    /** The colour map called name; an unknown name gives the gray ramp. */
    IndexColorModel build(String name) {
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        if ("Red Hot".equals(name)) {
            // black -> red -> yellow -> white: red, then green, then blue rise over a third each
            for (int i = 0; i < 256; i++) {
                // Example: i = 100 gives red 255, green 45, blue 0, and i = 200 gives 255, 255,
                // 90.
                r[i] = (byte) ramp(3 * i);
                g[i] = (byte) ramp(3 * i - 255);
                b[i] = (byte) ramp(3 * i - 510);
            }
            return new IndexColorModel(8, 256, r, g, b);
        }
        if ("Rainbow".equals(name)) {
            // a hue ramp from blue (low) through cyan, green and yellow to red (high)
            for (int i = 0; i < 256; i++) {
                // The hue falls from 2/3 (blue) at i 0 to 0 (red) at i 255; each byte cast keeps
                // only the low 8 bits of its channel.
                int rgb = Color.HSBtoRGB((float) (2.0 / 3.0 * (255 - i) / 255.0), 1f, 1f);
                r[i] = (byte) (rgb >> 16);
                g[i] = (byte) (rgb >> 8);
                b[i] = (byte) rgb;
            }
            return new IndexColorModel(8, 256, r, g, b);
        }
        IndexColorModel lut = null;
        if (name != null && !name.isEmpty())
            lut = LutLoader.getLut(name);
        // A null from LutLoader, or a table of another size, falls through to the gray ramp.
        if (lut != null && lut.getMapSize() == 256)
            return lut;
        for (int i = 0; i < 256; i++)
            r[i] = g[i] = b[i] = (byte) i;
        return new IndexColorModel(8, 256, r, g, b);
    }

    private static int ramp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}
