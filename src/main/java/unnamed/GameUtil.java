/*
 * Static helpers for a MIDP game. Images loaded from the /res/ resource folder are kept in a
 * shared Hashtable until they are unloaded. A rectangle overlap test with inclusive edges serves
 * collision checks. Integer sine and cosine come from a quarter-wave lookup table with no floating
 * point, and cosScaled hands its work to sinScaled, which folds any angle into 0 to 90 degrees.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class GameUtil {
    // Runtime image cache, keyed by resource name
    private static Hashtable imageCache = new Hashtable();

    // Sine lookup table for angles 0-90 degrees, scaled to 15 fractional bits (0-32767)
    private static final short[] sineTable = {
        0, 572, 1144, 1715, 2286, 2856, 3425, 3993, 4560, 5126,
        5690, 6252, 6813, 7371, 7927, 8481, 9032, 9580, 10126, 10668,
        11207, 11743, 12275, 12803, 13328, 13848, 14365, 14876, 15384, 15886,
        16384, 16877, 17364, 17847, 18324, 18795, 19261, 19720, 20174, 20622,
        21063, 21498, 21926, 22348, 22763, 23170, 23571, 23965, 24351, 24730,
        25102, 25466, 25822, 26170, 26510, 26842, 27166, 27482, 27789, 28088,
        28378, 28660, 28932, 29197, 29452, 29698, 29935, 30163, 30382, 30592,
        30792, 30983, 31164, 31336, 31499, 31651, 31795, 31928, 32052, 32166,
        32270, 32365, 32449, 32524, 32588, 32643, 32688, 32723, 32748, 32763,
        32767
    };

    static {
        // Tangent table for angles 0-89 degrees, scaled by 256; built but never stored
        short[] tangentTable = {
            0, 4, 9, 13, 18, 22, 27, 31, 36, 41,
            45, 50, 54, 59, 64, 69, 73, 78, 83, 88,
            93, 98, 103, 109, 114, 119, 125, 130, 136, 142,
            148, 154, 160, 166, 173, 179, 186, 193, 200, 207,
            215, 223, 231, 239, 247, 256, 265, 275, 284, 294,
            305, 316, 328, 340, 352, 366, 380, 394, 410, 426,
            443, 462, 481, 502, 525, 549, 575, 603, 634, 667,
            703, 743, 788, 837, 893, 955, 1027, 1109, 1204, 1317,
            1452, 1616, 1822, 2085, 2436, 2926, 3661, 4885, 7331, 14666
        };
    }

    /**
     * Returns the cached image, or else creates it from "/res/" plus the name and caches it. A
     * failed load returns null and caches nothing, so the next call tries again.
     */
    public static final Image loadImage(String resName) {
        Image img = (Image) imageCache.get(resName);
        if (img == null) {
            try {
                img = Image.createImage("/res/" + resName);
                imageCache.put(resName, img);
            } catch (IOException e) {
                img = null;
            }
        }
        return img;
    }

    public static final void unloadImage(String resName) {
        imageCache.remove(resName);
    }

    /**
     * Each rectangle covers x to x+w-1 and y to y+h-1, so rectangles that only touch do not
     * overlap: (0,0,10,10) and (10,0,5,5) fail because 10 <= 9 is false.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                              int x2, int y2, int w2, int h2) {
        return x2 + w2 - 1 >= x1 && x2 <= x1 + w1 - 1
                && y2 + h2 - 1 >= y1 && y2 <= y1 + h1 - 1;
    }

    // Sine scaled: returns (scale * sin(degrees)); degrees are normalized to 0-359
    public static final int sinScaled(int degrees, int scale) {
        boolean positive = true;
        // Java's remainder keeps the sign, so -30 % 360 is -30, and the next step lifts it to 330.
        if (degrees >= 360 || degrees < 0) {
            degrees %= 360;
        }
        if (degrees < 0) {
            degrees += 360;
        }
        // Uses sin(d) = -sin(d-180), then sin(d) = sin(180-d), to reach the table range; 210
        // becomes 30 with a negative sign.
        if (degrees >= 180) {
            degrees -= 180;
            positive = false;
        }
        if (degrees > 90) {
            degrees = 180 - degrees;
        }
        // The shift divides by the table's 15-bit scale; at 30 degrees with scale 100, 16384*100
        // >> 15 gives 50, so 210 degrees returns -50.
        int result = (sineTable[degrees] * scale) >> 15;
        return positive ? result : -result;
    }

    // Cosine scaled: returns (scale * cos(degrees))
    public static final int cosScaled(int degrees, int scale) {
        // Uses cos(d) = sin(90-d); an angle such as 200 gives -110, which sinScaled normalizes to
        // 250.
        return sinScaled(90 - degrees, scale);
    }
}
