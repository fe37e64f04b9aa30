/*
 * Builds a header row at least 30 pixels tall that holds one bold grey 14-point label, placed left
 * and centered vertically, to mark the section below it.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Eine Unterüberschrift, um einen Bereich zu kategorisieren
 */
public class Subheader extends HBox {

    public Subheader(String text) {
        setAlignment(Pos.CENTER_LEFT);
        setMinHeight(30);
        Text txt = new Text(text);
        txt.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        txt.setFill(Color.web("#555"));
        getChildren().add(txt);
        // The 20-pixel left margin is a constraint read by this HBox, so it indents the label only
        // while the label stays a child of this row.
        HBox.setMargin(txt, new Insets(0, 0, 0, 20));
    }
}
