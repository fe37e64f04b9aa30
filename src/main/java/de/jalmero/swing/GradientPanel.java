package de.jalmero.swing;

import de.jalmero.awt.Gradient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This class creates a <code>javax.swing.JPanel</code> with a gradient
 * background.
 *
 */
public class GradientPanel extends JPanel {

    /** the direction of the gradient color effect */
    private Gradient.Direction direction;

    /** the cyclic value to shift the center of the gradient within the panel size */
    private float cyclicValue;

    /** start painting gradient from background to "control" color */
    private boolean oppositeDirection;

    /**
     * Initializes a new instance of class <code>GradientPanel</code>.
     * @param lm LayoutManager to use
     * @param background the background color of the panel
     * @param direction direction of color effect
     */
    public GradientPanel(LayoutManager lm,
            Color background,
            Gradient.Direction direction) {
        this(lm, background, direction, false);
    }

    /**
     * Initializes a new instance of class <code>GradientPanel</code>.
     * @param lm LayoutManager to use
     * @param background the background color of the panel
     * @param direction direction of color effect
     * @param oppositeDirection start painting gradient from background to "control" color
     */
    public GradientPanel(LayoutManager lm,
            Color background,
            Gradient.Direction direction,
            boolean oppositeDirection) {
        this(lm, background, direction, oppositeDirection, -1.0f);
    }

    /**
     * Initializes a new instance of class <code>GradientPanel</code>.
     * @param lm LayoutManager to use
     * @param background the background color of the panel
     * @param direction direction of color effect
     * @param oppositeDirection start painting gradient from background to "control" color
     * @param cyclicValue the value to shift the center of the gradient within the panel size
     */
    public GradientPanel(LayoutManager lm,
            Color background,
            Gradient.Direction direction,
            boolean oppositeDirection,
            float cyclicValue) {
        super(lm);
        setBackground(background);
        this.direction = direction;
        this.oppositeDirection = oppositeDirection;
        this.cyclicValue = cyclicValue;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!isOpaque()) {
            return;
        }
        Color controlColor = UIManager.getColor("control");
        Color backgroundColor = getBackground();
        int width = getWidth();
        int height = getHeight();
        Graphics2D g2 = (Graphics2D) g;
        if (!this.oppositeDirection) {
            Gradient.paintGradient(g2, backgroundColor, controlColor, width,
                    height, this.direction, this.cyclicValue);
        } else {
            Gradient.paintGradient(g2, controlColor, backgroundColor, width,
                    height, this.direction, this.cyclicValue);
        }
    }
}
