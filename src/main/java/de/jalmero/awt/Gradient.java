package de.jalmero.awt;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;

/**
 * Paints a gradient between two colors.
 */
public final class Gradient {

    /** the direction in which the colors change */
    public enum Direction {
        /** from the top left to the bottom right corner */
        DIAGONAL,
        /** from the top to the bottom edge */
        VERTICAL
    }

    private Gradient() {
    }

    /**
     * Fills the area from (0, 0) to (width, height) with a gradient.
     *
     * @param g2 the graphics to paint with
     * @param startColor the color at the top (left corner)
     * @param endColor the color at the bottom (right corner)
     * @param width the width of the area
     * @param height the height of the area
     * @param direction the direction in which the colors change
     * @param cyclicValue if positive, the gradient reaches <code>endColor</code>
     *        after the size divided by this value and then repeats cyclically
     *        (2 puts <code>endColor</code> into the center); otherwise the
     *        gradient spans the whole area once
     */
    public static void paintGradient(Graphics2D g2, Color startColor, Color endColor, int width, int height,
            Direction direction, float cyclicValue) {
        float endX = direction == Direction.DIAGONAL ? width : 0f;
        float endY = height;
        boolean cyclic = cyclicValue > 0f;
        if (cyclic) {
            endX /= cyclicValue;
            endY /= cyclicValue;
        }
        Paint oldPaint = g2.getPaint();
        g2.setPaint(new GradientPaint(0f, 0f, startColor, endX, endY, endColor, cyclic));
        g2.fillRect(0, 0, width, height);
        g2.setPaint(oldPaint);
    }
}
