/*
 * Wraps a WebView so that the pane grows to the height of its HTML content instead of scrolling.
 * The content is placed inside a div and loaded on the FX thread. After a load succeeds, after
 * each width change and after each setContent, the div's offsetHeight plus 30 pixels becomes the
 * view's preferred height. Scrolling is suppressed in two ways: the WebView's scroll bar nodes are
 * hidden, and an overflow: hidden style is injected into the page. A document listener makes the
 * page background transparent by using reflection.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import com.sun.webkit.WebPage;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * WebView, deren Höhe sich an den Inhalt anpasst
 */
public final class WebViewFitContent extends StackPane {

    final WebView webview = new WebView();
    final WebEngine webEngine = webview.getEngine();
    private static final Logger logger = LoggerFactory.getLogger(WebViewFitContent.class);

    public WebViewFitContent(String content) {
        //Listener für Veränderungen an den Inhalten
        webEngine.documentProperty().addListener(new WebDocumentListener(webEngine));

        //Standardgröße sehr klein, sodass das Scollen nicht auf uns auswirkt
        webview.setPrefHeight(5);

        //Listener für Veränderungen an der Breite, da dann die Gesamtinhalte
        // erneut einbezogen werden müssen
        widthProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue arg0, Object arg1, Object arg2) {
                // With a raw listener the new width arrives as an Object, so it is cast. The
                // view's width follows the pane so that the text reflows, and the height is then
                // measured again.
                Double widthVal = (Double) arg2;
                webview.setPrefWidth(widthVal);
                adjustHeight();
            }
        });

        //Nach dem Laden Höhe anpassen und Scrollen deaktivieren
        webview.getEngine().getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> arg0, Worker.State arg1, Worker.State arg2) {
                        // Only a successful load is measured. The style is injected at this point
                        // so that it lands in the newly loaded document.
                        if (arg2 == Worker.State.SUCCEEDED) {
                            adjustHeight();
                            disableScrolling();
                        }
                    }
                });

        //Scrollbalken ausblenden
        webview.getChildrenUnmodifiable().addListener(
                new ListChangeListener<Node>() {
                    @Override
                    public void onChanged(ListChangeListener.Change<? extends Node> change) {
                        // The scroll bars are searched for again on every change to the view's
                        // children. They are hidden, not removed.
                        Set<Node> scrolls = webview.lookupAll(".scroll-bar");
                        for (Node scroll : scrolls) {
                            scroll.setVisible(false);
                        }
                    }
                });

        // Anfangsinhalt setzen
        setContent(content);

        // setContent only schedules the load, so the load runs after the constructor has finished.
        getChildren().add(webview);
    }

    /**
     * Setzen des Inhaltes der WebView
     * @param content Inhalt der Seite
     */
    public void setContent(String content) {
        // Deferring to the FX thread lets setContent be called from any thread. The nested
        // runLater queues an early measurement behind the load call, and the SUCCEEDED listener
        // measures again once loading ends.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                webEngine.loadContent(getHtml(content));
                //Größe anpassen
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        adjustHeight();
                    }
                });
            }
        });
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // The WebView fills the whole pane. The pane's preferred height comes from the preferred
        // height that adjustHeight sets on the view.
        layoutInArea(webview, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
    }

    private void adjustHeight() {
        // Deferred to a later FX pulse, so listeners and other runLater tasks can call this
        // method.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {

                    // Bezug auf das Div Tag
                    Object result = webEngine.executeScript(
                            "var myDiv = document.getElementById('mydiv');"
                            + "if (myDiv != null) myDiv.offsetHeight");

                    //Ermittle Höhe der  Div Tag Container
                    if (result instanceof Integer) {
                        // When the div is missing the script yields no Integer, and the height
                        // stays unchanged. Thirty pixels are added, so a div of 120 pixels gives a
                        // preferred height of 150.
                        Integer divHeight = (Integer) result;
                        Double newHeight = (new Double(divHeight)) + 30;

                        // Passt die Höhe an, sodass der gesamte Inhalt dargestellt wird.
                        webview.setPrefHeight(newHeight);
                    }
                } catch (JSException ex) {
                    // A script error is printed, and the previous height stays.
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Scollen im Browser deaktivieren
     */
    private void disableScrolling() {
        // Uses the head element when exactly one exists and document.head otherwise. The
        // styleSheet branch sets cssText on engines that expose it, and all other engines get a
        // text node.
        webEngine.executeScript(
                "var styleElement = document.createElement('style');" +
                        "var styleText = 'body, html, div { overflow: hidden; }';" +
                        "var headElements = document.getElementsByTagName('head');" +
                        "styleElement.type = 'text/css';" +
                        "if (headElements.length == 1) {" +
                        "  headElements[0].appendChild(styleElement);" +
                        "} else if (document.head) {" +
                        "  document.head.appendChild(styleElement);" +
                        "}" +
                        "if (styleElement.styleSheet) {" +
                        "  styleElement.styleSheet.cssText = styleText;" +
                        "} else {" +
                        "  styleElement.appendChild(document.createTextNode(styleText));" +
                        "}");
    }

    /**
     * Innerhalb des Klasse befindet sich ein div element - die Abmessungen
     * sollen hierüber ermittelt werden.
     * @param content Inhaltstext
     * @return HTML-Code
     */
    private String getHtml(String content) {
        // The content goes into the div with id mydiv, which is the element that adjustHeight
        // measures. Markup inside the content is rendered as HTML, not escaped.
        return "<html><body style=\"background-color: transparent; font-family: Arial, Sans-serif; " +
                "font-weight: bold; font-size: 11pt; color: #222 \">" +
                "<div id=\"mydiv\">" + content + "</div></body></html>";
    }

    /**
     * Hintergrundfarbe_auf_transparent
     */
    public static class WebDocumentListener implements ChangeListener<Document> {

        private final WebEngine webEngine;

        public WebDocumentListener(final WebEngine webEngine) {
            this.webEngine = webEngine;
        }

        @Override
        public void changed(final ObservableValue<? extends Document> ov,
                            final Document t,
                            final Document t1) {
            try {
                // Reflection reads the engine's private page field to reach the underlying
                // WebPage, because that object has a background color setter.
                final Field f =
                        this.webEngine.getClass().getDeclaredField("page");
                f.setAccessible(true);
                final WebPage page =
                        (WebPage) f.get(this.webEngine);

                // White with alpha 0 is fully transparent, and getRGB packs it as an ARGB int.
                Color c = new Color(1f, 1f, 1f, 0f);

                page.setBackgroundColor(c.getRGB());
            } catch (final Exception e) {
                // On any failure, such as a missing field, the error is printed and the page keeps
                // its default background.
                System.out.println("Error: " + e);
            }
        }
    }
}
