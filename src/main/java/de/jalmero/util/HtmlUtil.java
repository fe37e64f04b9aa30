package de.jalmero.util;

import de.jalmero.util.logging.Logger;

import java.awt.Color;
import java.awt.Font;

/**
 * The <code>HtmlUtil</code> class provides methods for creating HTML content
 * for display on GUI components which support this.
 *
 */
public class HtmlUtil {

    /**
     * Converts a Java color to the HTML color code.
     * @param color a color
     * @return the HTML color code for color
     */
    public static String colorToHtmlColorCode(Color color) {
        String r = Integer.toHexString(color.getRed());
        r = (r.length() == 1) ? "0" + r : r;
        String g = Integer.toHexString(color.getGreen());
        g = (g.length() == 1) ? "0" + g : g;
        String b = Integer.toHexString(color.getBlue());
        b = (b.length() == 1) ? "0" + b : b;
        return "#" + r + g + b;
    }

    /**
     * Cleanup the HTML, as for example occurrences of
     * the HTML code &lt;br /&gt; within text strings are changed to &lt;br&gt;.
     * @param text the html code to cleanup
     * @return the varied html code
     */
    public static String cleanupHtml(String text) {
        text = text.replaceAll("<br />", "<br>");
        text = text.replaceAll(" />", "/>");
        text = text.replaceAll("\u00ad", "");
        return text;
    }

    /** wrap the given text in &lt;html&gt; tags */
    public static String wrapInHtml(String text) {
        return wrapInHtml(text, false, null);
    }

    /** wrap the given text in &lt;html&gt; and style tags */
    public static String wrapInHtml(String text, boolean justifyText) {
        return wrapInHtml(text, justifyText, null);
    }

    /** wrap the given text in &lt;html&gt; and style tag */
    public static String wrapInHtml(String text, boolean justifyText, Font font) {
        // append a line break when the text ends with a tag
        if (text.trim().endsWith(">")) {
            text = text + "<br>";
        }
        return "<html>"
                + "<style type=\"text/css\"> body { "
                + (justifyText ? "text-align:justify;" : "")
                + ((font != null)
                ? ("font:"
                + (font.isItalic() ? "italic " : "")
                + (font.isBold() ? "bold " : "")
                + font.getSize() + "pt '" + font.getName() + "'"
                + ";")
                : "")
                + " }</style>"
                + "<body>"
                + text
                + "</body></html>";
    }

    /**
     * Insert a table with the given text to display within a constrained
     * component.
     * @param text the text to insert in the table
     * @param maxWidth the maximum width of the resulting table and therefore
     * indicates when to wrap line breaks
     * @return the varied text
     */
    public static String wrapInTable(String text, int maxWidth) {
        return wrapInTable(text, "left", "middle", maxWidth);
    }

    /**
     * Insert a table with the given text to display within a constrained
     * component.
     * @param text the text to insert in the table
     * @param align alignment to use for the table
     * @param valign vertical alignment to use for the table
     * @param maxWidth the maximum width of the resulting table and therefore
     * indicates when to wrap line breaks
     * @return the varied text
     */
    public static String wrapInTable(String text, String align, String valign, int maxWidth) {
        return "<table width=" + maxWidth
                + "><tbody align=" + align + " valign=" + valign
                + "><tr><td>" + text + "</td></tr></tbody></table>";
    }

    private static void log(Object toLog) {
        Logger.getInstance().log(HtmlUtil.class, toLog);
    }

    private static void log(Object toLog, Throwable t) {
        Logger.getInstance().log(HtmlUtil.class, toLog, t);
    }
}
