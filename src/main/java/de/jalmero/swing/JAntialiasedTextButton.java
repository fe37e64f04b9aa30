/*
 * Swing button that sets the text anti-aliasing hint from Util before each paint, then delegates
 * to normal JButton painting. If that lookup throws ClassNotFoundException, a message is logged
 * and painting proceeds without the hint.
 */
package de.jalmero.swing;

import de.jalmero.util.Util;
import de.jalmero.util.logging.Logger;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * <code>JButton</code> implementation with Anti-Aliasing activated to display
 * text, if supported by the Java version in use.
 *
 */
public class JAntialiasedTextButton extends JButton {

    private static final long serialVersionUID = -3583292799237968893L;

    @Override
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        try {
            // The hint is set on the same Graphics that super.paint receives, so text drawn in
            // this pass uses it.
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    Util.getAATextRenderingHintValue());
        } catch (ClassNotFoundException e) {
            log("Text-Anti-Aliasing is not supported!");
        }
        super.paint(g2d);
    }

    private static void log(Object toLog) {
        Logger.getInstance().log(JAntialiasedTextButton.class, toLog);
    }
}
