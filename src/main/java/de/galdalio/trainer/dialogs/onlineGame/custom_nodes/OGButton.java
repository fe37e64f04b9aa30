/*
 * Defines the styled button used on the online game screens: a label, a tooltip, and a Runnable
 * run on each action event, plus a factory for the standard "X" reject button.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

public class OGButton extends Button {
    public OGButton(String buttonText, String tooltipText, Runnable onClick) {
        super(buttonText);
        getStylesheets().add("/de/galdalio/trainer/dialogs/onlineGame/online_game.css");
        Tooltip tooltip = new Tooltip(tooltipText);
        this.setTooltip(tooltip);
        this.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onClick.run();
            }
        });
    }

    /**
     * Gives every reject button the same look, so callers pass only the tooltip and the action.
     */
    public static OGButton generateRejectButton(String tooltipText, Runnable onClick) {
        return new OGButton("X", tooltipText, onClick);
    }
}
