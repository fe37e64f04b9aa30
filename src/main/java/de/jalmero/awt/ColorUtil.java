package de.jalmero.awt;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Helper methods for working with colors.
 */
public final class ColorUtil {

    /** colors with a perceived brightness below this value count as dark */
    private static final float DARK_BRIGHTNESS_LIMIT = 0.5f;

    private ColorUtil() {
    }

    /**
     * Converts a color to a color of the gray color space with the same
     * perceived brightness and the same alpha value.
     *
     * @param color the color to convert
     * @return the gray color
     */
    public static Color convertToGrayscale(Color color) {
        float[] gray = ColorSpace.getInstance(ColorSpace.CS_GRAY).fromRGB(color.getRGBColorComponents(null));
        return new Color(ColorSpace.getInstance(ColorSpace.CS_GRAY), gray, color.getAlpha() / 255f);
    }

    /**
     * Converts a color of any color space to a color of the sRGB color space.
     *
     * @param color the color to convert
     * @return the same color in the sRGB color space
     */
    public static Color convertToRGB(Color color) {
        return new Color(color.getRGB(), true);
    }

    /**
     * Tells whether a color is dark, i.e. whether light text reads better on
     * it than dark text.
     *
     * @param color the color to check
     * @return true if the perceived brightness of the color is below one half
     */
    public static boolean isDarkColor(Color color) {
        float brightness = (0.299f * color.getRed() + 0.587f * color.getGreen() + 0.114f * color.getBlue()) / 255f;
        return brightness < DARK_BRIGHTNESS_LIMIT;
    }

    /**
     * Mixes two colors channel by channel in the RGB color space.
     *
     * @param color1 the first color
     * @param color2 the second color
     * @param ratio the share of the second color: 0 gives <code>color1</code>,
     *        1 gives <code>color2</code>; values above 1 are taken as 1, values
     *        below 0 and NaN as 0
     * @return the mixed color
     */
    public static Color mixColorsRGB(Color color1, Color color2, float ratio) {
        float r = ratio > 1f ? 1f : (ratio > 0f ? ratio : 0f);
        return new Color(
                Math.round(color1.getRed() + (color2.getRed() - color1.getRed()) * r),
                Math.round(color1.getGreen() + (color2.getGreen() - color1.getGreen()) * r),
                Math.round(color1.getBlue() + (color2.getBlue() - color1.getBlue()) * r),
                Math.round(color1.getAlpha() + (color2.getAlpha() - color1.getAlpha()) * r));
    }
}
