/*
 * Stand-in for the head unit's font table; the stand-in host draws every label in one font, so a
 * style's fonts are only its id.
 */
package de.audi.tghu.system.hmi.porschehigh;

public class FontFactory {
    public static int[] getFonts(int style) {
        return new int[] { style };
    }
}
