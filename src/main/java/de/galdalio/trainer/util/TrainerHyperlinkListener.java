/*
 * Routes each clicked hyperlink in the trainer window either to an in-app viewer or to an outside
 * program. hyperlinkUpdate first resolves relative file URLs against the uploads directory in demo
 * mode, or against the resources directory otherwise. It then picks a branch: frame events go to
 * the HTML document, images to ImageViewer, videos are built on a SwingWorker behind a please-wait
 * dialog, audio goes to AudioViewer, HTTP PDFs are downloaded to a temp file on their own thread,
 * and anything else goes to handleEventExternally. Each viewer field keeps one window per kind,
 * and a new link disposes the earlier window. A wait cursor is started on the event thread and
 * cleared by a one-shot timer one second later.
 */
package de.galdalio.trainer.util;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.util.swingx.CursorToolkit;
import de.galdalio.trainer.util.swingx.DesktopApi;
import de.galdalio.trainer.viewer.AudioViewer;
import de.galdalio.trainer.viewer.ImageViewer;
import de.galdalio.trainer.viewer.VideoViewer;
import de.galdalio.trainer.viewer.VideoViewerException;
import de.galdalio.trainer.viewer.ViewerException;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Link handler.
 * 
 */
public class TrainerHyperlinkListener implements HyperlinkListener {

  /**
   * Owner for every viewer and dialog opened here; its root pane also carries the wait cursor.
   */
  private TrainerFrame mainframe;

  /**
   * When false, image links skip ImageViewer and fall through to the video, audio and external
   * checks.
   */
  private boolean imageViewerEnabled;
  /**
   * Most recent image window, disposed before a new one replaces it; displayErrorImage also stores
   * its window here.
   */
  private ImageViewer imageViewer;

  private boolean audioViewerEnabled;
  /**
   * Most recent audio window, disposed before the next audio link opens another.
   */
  private AudioViewer audioViewer;

  /**
   * Assigned only in the loader's done(), after the viewer was built in the background.
   */
  private VideoViewer videoViewer;

  /** Maximale Wartezeit für das Laden des Videos. */
  protected final long TIMEOUT_VIDEO_PLAYBACK_MILLIS = 10000L;

  private static final Logger logger = LoggerFactory
      .getLogger(TrainerHyperlinkListener.class);

  /**
   * Constructor
   * 
   * @param mainframe
   */
  public TrainerHyperlinkListener(TrainerFrame mainframe) {
    this.mainframe = mainframe;

    // the default settings on instantiation of this class
    imageViewerEnabled = true;
    audioViewerEnabled = true;
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Only clicks (ACTIVATED) are handled; hover events (ENTERED, EXITED) do nothing.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      logger.info(
          "TrainerHyperlinkListener.hyperlinkUpdate() called for URL: " + e.getURL());
      URL url;
      if (e.getURL().getProtocol().equals("file")) {
        try {
          final URI uri = e.getURL().toURI();
          // Turns the part after "file:" into a platform path; e.g. "file:img/a.png" gives
          // "img/a.png" on Unix and "img\a.png" on Windows, which is relative and is resolved
          // below.
          final String scsp = uri.getSchemeSpecificPart().replace('/',
              File.separatorChar);
          final File f = new File(scsp);
          if (!f.isAbsolute()) {
            // relative paths are resolved against the uploads (demo) or the resources directory
            final File dir = new File(System.getProperty("user.dir"));
            final File p;
            if (GaldalioGlobals.isDemo()) {
              p = new File(dir, "uploads" + File.separator);
            } else {
              p = GaldalioGlobals.getResourcesDir();
            }
            final File f2 = new File(p, scsp);
            // A missing relative file shows the error image and returns before the wait cursor
            // starts, so no timer is created.
            if (!f2.exists()) {
              logger.info("File not found: " + e.getURL().toString());
              displayErrorImage();
              return;
            }
            url = f2.toURI().toURL();
            logger.info("url changed to '" + url.toString() + "'!");
          } else {
            url = uri.toURL();
          }
        } catch (final MalformedURLException ex) {
          // Any URL or URI parse failure ends handling with the error image instead of opening
          // something.
          logger.error("Error reading URL!", ex);
          displayErrorImage();
          return;
        } catch (final URISyntaxException ex) {
          logger.error("Error reading URL!", ex);
          displayErrorImage();
          return;
        }
      } else {
        url = e.getURL();
      }

      try {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // The cursor change is queued onto the event thread; the timer in the finally block
            // clears it.
            CursorToolkit.startWaitCursor(mainframe.getRootPane());
          }
        });
        // Frame-target links are passed to the document's own frame handling, and no viewer is
        // opened.
        if (e instanceof HTMLFrameHyperlinkEvent) {
          final HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
          final HTMLDocument doc = (HTMLDocument) evt.getSourceElement()
              .getDocument();
          doc.processHTMLFrameHyperlinkEvent(evt);
        } else {
          // Stays " " if the link element's text can't be read; this text becomes the title of the
          // image or video viewer.
          String text = " ";
          try {
            text = e.getSourceElement().getDocument().getText(
                e.getSourceElement().getStartOffset(),
                e.getSourceElement().getEndOffset()
                    - e.getSourceElement().getStartOffset());
          } catch (final BadLocationException ex) {

          } catch (final NullPointerException ex) {
          }
          final String linkedText = text;

          // Branch order decides the type: image before video before audio, so a URL matching
          // several goes to the first enabled match.
          if (ImageViewer.isImageUrl(url) && imageViewerEnabled) {
            if (imageViewer != null) {
              imageViewer.setVisible(false);
              imageViewer.dispose();
            }
            try {
              imageViewer = new ImageViewer(mainframe, linkedText, url);
            } catch (final ViewerException vex) {
              // If the image viewer can't show the URL, it is opened outside the trainer instead.
              handleEventExternally(url);
            }

          } else if (VideoViewer.isVideoUrl(url)) {
            if (videoViewer != null) {
              videoViewer.setVisible(false);
              videoViewer.dispose();
            }

            // Builds the VideoViewer off the event thread so loading doesn't freeze the UI; done()
            // runs on the event thread and shows the result.
            final SwingWorker<VideoViewer, Void> videoLoader = new SwingWorker<VideoViewer, Void>() {
              @Override
              protected VideoViewer doInBackground() throws Exception {
                return new VideoViewer(mainframe, linkedText, url);
              }

              @Override
              protected void done() {
                try {
                  videoViewer = get(
                      TIMEOUT_VIDEO_PLAYBACK_MILLIS,
                      TimeUnit.MILLISECONDS);
                  videoViewer.setVisible(true);
                } catch (final InterruptedException ex) {
                  final String msg = "Laden des Videos unterbrochen!";
                  logger.error(msg, ex);
                } catch (final ExecutionException ex) {
                  // A VideoViewerException message is shown to the user as is; any other cause is
                  // logged and replaced by a generic localized text.
                  String msg;
                  final Throwable cause = ex.getCause();

                  if (cause instanceof VideoViewerException) {
                    msg = cause.getMessage();
                  } else {
                    msg = "Unerwarteter Fehler beim Anzeigen des Videos!";
                    logger.error(msg, cause);
                    msg = TrainerTextResources
                        .getString("VIDEO_VIEWER_ERROR_UNKNOWN");
                  }
                  mainframe.showMessageDialog(
                      msg,
                      JOptionPane.WARNING_MESSAGE);
                } catch (final CancellationException ex) {
                  final String msg = "Laden des Videos wurde vom Benutzer abgebrochen!";
                  logger.info(msg);
                } catch (final TimeoutException ex) {
                  final String msg = "Timeout beim Anzeigen des Videos!";
                  logger.info(msg);
                  ex.printStackTrace();
                }
              }
            };

            final String msg = TrainerTextResources
                .getString("VIDEO_VIEWER_LOADING");
            // The worker is not started in this method; it is only passed, with the loading text,
            // to the main frame's please-wait dialog.
            mainframe.showPleaseWaitDialog(msg, videoLoader);

          } else if (AudioViewer.isAudioUrl(url) && audioViewerEnabled) {
            // The audio window title is the frame title plus a localized suffix in parentheses,
            // e.g. title T gives "T (suffix)"; a null title gives " ".
            final String title = mainframe.getTitle();
            String titleJAV;
            if (title != null) {
              titleJAV = title + " ("
                  + TrainerTextResources.getString("QUIZ_TITLE_AUDIO_SUFFIX") + ")";
            } else {
              titleJAV = " ";
            }

            if (audioViewer != null) {
              audioViewer.setVisible(false);
              audioViewer.dispose();
            }
            try {
              audioViewer = new AudioViewer(mainframe, titleJAV, url);
            } catch (final ViewerException vex) {
              handleEventExternally(url);
            }
          } else {

            // falls es sich um eine HTTP-URL handelt, die eine PDF-Datei referenziert:
            // herunterladen und anzeigen
            if (url.toString().startsWith("http") && url.toString().endsWith(".pdf")) {
              // the download runs in its own thread, so the window is not held up by it
              new Thread(() -> {
                // Reached only when the URL text starts with "http" (so https too) and ends with
                // lowercase ".pdf"; ".../a.PDF" or a trailing query string goes to
                // handleEventExternally instead.
                final File mpdf = downloadPdfToTemp(url);
                if (mpdf != null && mpdf.exists()) {
                  try {
                    // The downloaded copy is a file URL, so handleEventExternally hands it to
                    // DesktopApi.open rather than to the browser.
                    handleEventExternally(mpdf.toURI().toURL());
                  } catch (final MalformedURLException e2) {
                    logger.error("Error converting file location to URL!", e2);
                    // UI work from the download thread is sent back to the event thread.
                    SwingUtilities.invokeLater(() -> displayErrorImage());
                  }
                  return;
                } else {
                  logger.error("Could not download PDF file!");
                  SwingUtilities.invokeLater(() -> displayErrorImage());
                }
              }).start();
            } else {
              // as a last (and general fallback): open hyperlink with default viewer
              handleEventExternally(url);
            }
          }
        }
      } finally {
        // Ein sehr kleiner Timer um zu sehen, dass das Öffnen der URL in einem
        // anderen Programm erfolgt.
        final Timer timer = new Timer(1000, new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            CursorToolkit.stopWaitCursor(mainframe.getRootPane());
          }
        });
        // One-shot: the cursor resets one second after the handler returns, even while a video or
        // PDF is still loading.
        timer.setRepeats(false);
        timer.start();
      }
    }
  }

  /**
   * Lädt eine referenzierte Datei in das System-Temp-Verzeichnis.
   * 
   * @param url
   * @return
   */
  private File downloadPdfToTemp(URL url) {
    try {
      // The ".pdf" suffix keeps the file type for the outside viewer; deleteOnExit removes the
      // copy when the JVM ends.
      final File tmpFile = File.createTempFile("trainer-", ".pdf");
      tmpFile.deleteOnExit();
      try (ReadableByteChannel rbc = Channels
          .newChannel(url.openStream()); FileOutputStream fos = new FileOutputStream(
          tmpFile)) {
        // A count of Long.MAX_VALUE copies until the stream ends; try-with-resources closes both
        // channels even on failure.
        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
      }
      return tmpFile;
    } catch (final IOException ex) {
      logger.error("Failure while downloading PDF file!", ex);
      // null marks a failed download; the caller checks it before calling exists().
      return null;
    }
  }

  /**
   * Öffnet die übergebene URL außerhalb des Trainers.
   * 
   * @param url
   */
  private void handleEventExternally(URL url) {
    // All opening work is queued onto the event thread, so the download thread may call this
    // method too.
    SwingUtilities.invokeLater(() -> {
      // try to open file directly with OS-default viewer or with system's browser
      try {
        // http(s) URLs go to the browser; any other URL is opened as a local file, e.g.
        // "file:/tmp/a.pdf" becomes /tmp/a.pdf.
        if (url.toString().startsWith("http")) {
          DesktopApi.browse(url.toURI());
        } else {
          DesktopApi.open(new File(url.toURI().getPath()));
        }
      } catch (final Exception e2) {
        logger
            .error("Desktop.browse hat nicht funktioniert! (url: "
                + url.toString() + ")", e2);
        try {
          // Second try via BrowserLauncher with the raw URL string; the error image appears only
          // if this also fails.
          final BrowserLauncher bl = new BrowserLauncher();
          bl.openURLinBrowser(url.toString());
        } catch (final Exception e3) {
          logger.error(
              "Konnte URL nicht öffnen! (url: " + url.toString() + ")",
              e3);
          displayErrorImage();
        }
      }
    });
  }

  private void displayErrorImage() {
    try {
      // The error image is always taken from uploads under the working directory, whatever the
      // demo mode.
      final URL altUrl = new File(new File(System.getProperty("user.dir"), "uploads"), "fehler.jpg").toURI()
          .toURL();
      // Stored as imageViewer, so the next image link disposes this window.
      imageViewer = new ImageViewer(mainframe,
          TrainerTextResources.getString("ERROR"), altUrl);
    } catch (final MalformedURLException mu) {
      logger.error("Unable to display error image!", mu);
    } catch (final ViewerException ve) {
      logger.error("Unable to display error image!", ve);
    }
  }

  public boolean isImageViewerEnabled() {
    return imageViewerEnabled;
  }

  /**
   * The flag is read on each activated link, so a change applies from the next click.
   */
  public void setImageViewerEnabled(boolean imageViewerEnabled) {
    this.imageViewerEnabled = imageViewerEnabled;
  }

  public boolean isAudioViewerEnabled() {
    return audioViewerEnabled;
  }

  /**
   * When false, audio links fall through to the PDF check and otherwise open outside the trainer.
   */
  public void setAudioViewerEnabled(boolean audioViewerEnabled) {
    this.audioViewerEnabled = audioViewerEnabled;
  }

}
