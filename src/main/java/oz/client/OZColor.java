/*
 * Subclass of java.awt.Color whose public constants give thirteen named RGB colors, from white
 * through blue, as OZColor instances.
 */
package oz.client;

import java.awt.Color;

public class OZColor extends Color {

    /**
     * Each component must lie in 0 to 255, or the Color constructor throws
     * IllegalArgumentException; every color built here is fully opaque.
     */
    public OZColor(int r, int g, int b) {
        super(r, g, b);
    }

    public static final OZColor WHITE = new OZColor(255,255,255);
    public static final OZColor LIGHT_GRAY = new OZColor(192,192,192);
    public static final OZColor GRAY = new OZColor(128,128,128);
    public static final OZColor DARK_GRAY = new OZColor(64,64,64);
    public static final OZColor BLACK = new OZColor(0,0,0);
    public static final OZColor RED = new OZColor(255,0,0);
    public static final OZColor PINK = new OZColor(255,175,175);
    public static final OZColor ORANGE = new OZColor(255,200,0);
    public static final OZColor YELLOW = new OZColor(255,255,0);
    public static final OZColor GREEN = new OZColor(0,255,0);
    public static final OZColor MAGENTA = new OZColor(255,0,255);
    public static final OZColor CYAN = new OZColor(0,255,255);
    public static final OZColor BLUE = new OZColor(0,0,255);

}
