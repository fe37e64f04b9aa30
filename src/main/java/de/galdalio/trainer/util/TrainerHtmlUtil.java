package de.galdalio.trainer.util;

import com.jgoodies.uif_lite.component.Factory;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.util.swingx.DesktopApi;
import de.jalmero.util.Util;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainerHtmlUtil {

  private static HyperlinkListener hyperLinkListener;

  private static final Logger logger = LoggerFactory
      .getLogger(TrainerHtmlUtil.class);

  /**
   * Creates a TextPane with the given html-String and returns it in a
   * scrollpane.
   * 
   * @param html
   * @return
   */
  public static JScrollPane createHTMLMessageScrollPane(String html) {
    final JTextPane pane = createHtmlPane(html);

    final JScrollPane scrollPane = Factory
        .createStrippedScrollPane(pane);
    scrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

    if (OSDetector.getOs().isMac()) {
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    }

    pane.setSize(450, Integer.MAX_VALUE);
    pane.validate();
    pane.setPreferredSize(new Dimension(pane.getSize().width,
        pane.getPreferredSize().height));
    pane.validate();
    scrollPane.setPreferredSize(new Dimension(pane.getSize().width + 4,
        Math.min(pane.getPreferredSize().height + 4, 600)));
    if (scrollPane.getSize().height >= 600 && !OSDetector.getOs().isMac()) {
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    scrollPane.setOpaque(true);
    scrollPane.setBackground(Color.WHITE);
    scrollPane.getViewport().setOpaque(false);

    return scrollPane;
  }

  /**
   * Creates (and returns) a JTextPane with the given html-String, but is not
   * embedded in a scrollpane.
   * 
   * @param html
   * @return
   */
  public static JTextPane createHtmlPane(String html) {
    final JTextPane pane = new JTextPane() {

      @Override
      public void paint(final Graphics g) {
        final Graphics2D g2d = (Graphics2D) g;
        try {
          g2d.setRenderingHint(
              RenderingHints.KEY_TEXT_ANTIALIASING,
              Util.getAATextRenderingHintValue());
        } catch (final ClassNotFoundException e) {
          logger.info("Text-Anti-Aliasing is not supported!");
        }
        super.paint(g2d);
      }

      /**
       * overrides to set basic-styles and add debug information on log.
       */
      @Override
      public void setText(String t) {
        String _t;

        if (!t.toLowerCase().startsWith("<html")) {
          _t = wrapInHtml(t, TrainerHtmlUtil.getDefaultCss(true));
        } else {
          _t = t;
        }

        if (GaldalioGlobals.isDevMode()) {
          logger.info("html: " + _t);
        }

        super.setText(_t);
      }
    };

    // general settings
    pane.setEditable(false);
    pane.setContentType("text/html");

    // listeners and event-handlers
    pane.addHyperlinkListener(getDefaultHyperlinkListener());

    // fill with initial content
    pane.setText(html);
    pane.setCaretPosition(0);
    pane.setOpaque(false);

    return pane;
  }

  /**
   * Gets the default-hyperlink-listener.
   * 
   * @return
   */
  public static synchronized HyperlinkListener getDefaultHyperlinkListener() {
    if (hyperLinkListener == null) {
      hyperLinkListener = new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent e) {
          if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if (e.getSource() instanceof JEditorPane) {
              JEditorPane p = (JEditorPane) e.getSource();
              if (e instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
                HTMLDocument doc = (HTMLDocument) p.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
              } else {
                Cursor _cur = p.getCursor();

                try {
                  p.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  // try to open url with the desktop's default browser
                  try {
                    logger.info("Öffne URL: " + e.getURL());
                    DesktopApi.browse(e.getURL().toURI());
                  } catch (Exception e2) {
                    // try to open url with system's browser
                    logger.error(
                        "Desktop.browse hat nicht funktioniert! (url: "
                            + e.getURL().toString() + ")",
                        e2);
                    try {
                      final BrowserLauncher bl = new BrowserLauncher();
                      bl.openURLinBrowser(e.getURL().toString());
                    } catch (Exception e3) {
                      logger.error(
                          "Konnte URL nicht öffnen! (url: "
                              + e.getURL().toString() + ")",
                          e3);
                    }
                  }
                } finally {
                  // Ein sehr kleiner Timer um zu sehen, dass das Öffnen der
                  // URL in einem anderen Programm erfolgt.
                  Timer timer = new Timer(1000, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                      p.setCursor(_cur);
                    }
                  });
                  timer.setRepeats(false);
                  timer.start();
                }
              }
            }
          }
        }
      };
    }

    return TrainerHtmlUtil.hyperLinkListener;
  }

  /**
   * Adds HTML-Linebreaks ("<br>") after maxLength characters to the given
   * String.<br>
   * 
   * Attention:<br>
   * - HTML-strings that are passed to this method <b>must not</b> contain any
   * tags other than br, hr and p!<br>
   * - If there is any word larger than maxLength, this word will not be divided.
   * 
   * @param text
   * @param maxLength
   * @return
   */
  public static String addLineBreaks(String text, int maxLength) {
    String[] words = text.split(" ");
    String out = "", line = "";

    for (String word : words) {
      if (word != "") {
        if (line == "") {
          line = word;
        } else {
          String _line = line + " " + word;
          if (_line.lastIndexOf("<") > _line.lastIndexOf(">") || // don't break within a tag!
              _line.length() - _line.lastIndexOf(">") - 1 <= maxLength) {
            line = _line;
          } else {
            if (out == "") {
              out += line;
            } else {
              out += "<br>" + line;
            }
            line = word;
          }
        }
      }
    }
    if (out == "") {
      out += line;
    } else {
      out += "<br>" + line;
    }

    return out;
  }

  /**
   * Liest einen HTML-String ein und liefert die reine Text-Darstellung des
   * gleichen Textes zurück.
   * 
   * @param html
   * @return
   */
  public static String removeHtmlTags(String html) {
    // keep the original line breaks

    final org.jsoup.nodes.Document doc = Jsoup.parse(html);
    // set pretty print to false, so \n is not removed
    doc.outputSettings(new Document.OutputSettings().prettyPrint(false));

    // select all <br> tags and append \n after that
    doc.select("br").after("\\n");

    // select all <p> tags and prepend \n before that
    doc.select("p").before("\\n");

    // get the HTML from the document, and retaining original new lines
    String str = doc.html().replaceAll("\\\\n", "\n");

    return Jsoup.clean(str, "", Whitelist.none(),
        new Document.OutputSettings().prettyPrint(false));
  }

  /**
   * Replaces all relative paths of html-images with absolute paths which are
   * also necessary to display the images. All relative paths are resolved
   * against the given baseDir.<br>
   * <br>
   * 
   * <b>Background:</b><br>
   * If an HTML-Document like <code>&lt;img src="images/bahn.jpg"</code> is
   * loaded, these Images do not show up. The images show up, if they are
   * declared entirely, for example:
   * <code>&lt;img src="file://C:/path/to/images/bahn.jpg"</code>.<br>
   * Images that cannot be found are replaced by an error image.<br>
   * <br>
   * TODO: this method is still very inefficient! Better use JSoup for parsing
   * the html-string!
   * 
   * @param html
   *          the html-String that contains images with relative paths
   * @param baseDir
   *          the directory the relative paths are resolved against
   * @return the html-String with replaced image-sources
   */
  public static String replaceRelativePathOfImages(String html, File baseDir) {
    String newUrl;
    Pattern p = Pattern
        .compile("(<img\\s+(?:[^>]*?\\s+)?src=\")(?!file:/|https?:)(file:)?([^/][^\"]*)(\"[^>]*>)");
    Matcher m = p.matcher(html);

    while (m.find()) {
      try {
        String path = m.group(3);
        newUrl = null;
        File filePath = new File(baseDir, path);

        if (filePath.exists()) {
          newUrl = filePath.toURI().toURL().toString();
          if (GaldalioGlobals.isDevMode()) {
            logger.info("relative url '" + path + "' changed to '" + newUrl
                + "'!");
          }
        }

        if (!filePath.exists() && newUrl == null ||
            !newUrl.startsWith("file:/")) {
          logger.info("Image not found: " + path);
          final File altFilePath = new File(new File(
              System.getProperty("user.dir"), "uploads"),
              "fehler.jpg");
          newUrl = altFilePath.toURI().toURL().toString();
        }

        String _repl = m.group(1) + newUrl + m.group(4);
        logger.info("Replace image: " + m.group());
        logger.info("  with: " + _repl);
        html = m.replaceFirst(_repl);
        p = Pattern
            .compile("(<img\\s+(?:[^>]*?\\s+)?src=\")(?!file:/|https?:)(file:)?([^/][^\"]*)(\"[^>]*>)");
        m = p.matcher(html);
      } catch (final MalformedURLException e) {
        logger.error("Fehler beim Ersetzen der Bild-URL!", e);
      }
    }

    return html;
  }

  /**
   * Liefert CSS-Tags, die für das Quiz geeignet sind. Die Font-Eigenschaft wird
   * dynamisch auf die Font des JLabels gesetzt.
   * 
   * @param justify
   *          - if this is true, the body text will be justified
   * @return
   */
  public static String getDefaultCss(boolean justify) {
    return getCssWithFont(justify, (new JLabel()).getFont());
  }

  /**
   * Liefert CSS-Tags, die für das Quiz geeignet sind.
   * 
   * @param justify
   *          - if this is true, the body text will be justified
   * @param qf
   *          - the font for the body text
   * @return
   */
  public static String getCssWithFont(boolean justify, Font qf) {
    return "body {text-align:" + (justify ? "justify" : "left") + ";font: "
        + qf.getSize() + "pt '" + qf.getFamily() + "';} a {color: rgb(0,154,205)} ";
  }

  /**
   * Wraps the given content in HMTL-tags.
   * 
   * @param content
   * @param css
   * @return
   */
  public static String wrapInHtml(String content, String css) {
    final String styleTag = (css != null && css.length() > 0)
        ? "<style type=\"text/css\">" + css + "</style>" : "";
    return "<html><head><meta charset=\"utf-8\">" + styleTag + "</head><body>"
        + content + "</body></html>";
  }

  /**
   * Converts a Color to a HTML Hexadecimal String
   * 
   * @param c
   * @return String HTML Color Code
   */
  public static String getHTMLColorString(Color c) {
    String red = Integer.toHexString(c.getRed());
    String green = Integer.toHexString(c.getGreen());
    String blue = Integer.toHexString(c.getBlue());

    return "#" + (red.length() == 1 ? "0" + red : red)
        + (green.length() == 1 ? "0" + green : green)
        + (blue.length() == 1 ? "0" + blue : blue);
  }

}
