/*
 * Scroll pane for online game content that scrolls only vertically, always shows the vertical bar,
 * stretches its content to the viewport width and carries the kif_content style classes.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

public class OnlineGameScrollPane extends ScrollPane {
    public OnlineGameScrollPane() {
        // Null content is allowed here; content can be set later with setContent.
        this(null);
    }
    public OnlineGameScrollPane(Node node) {
        super(node);

        this.setHbarPolicy(ScrollBarPolicy.NEVER);
        this.setVbarPolicy(ScrollBarPolicy.ALWAYS);
        this.setFitToWidth(true);
        this.getStyleClass().add("kif_content");
        this.getStyleClass().add("kif_content_with_title");
    }
}
