/*
 * Shows a JavaFX pane inside a Swing dialog panel. A JFXPanel is added at once. Its scene is built
 * later on the JavaFX application thread: a transparent root fixed at 900 by 600 that holds the
 * pane wrapped in a GaldalioInternalFrameFx titled with the given name.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.forms.factories.Borders;

import de.galdalio.trainer.TrainerFrame;

import java.awt.GridBagLayout;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import javax.swing.JPanel;

public class FxDialog extends JPanel
{
	public FxDialog(final String name, final Pane pane)
	{
		setLayout(new GridBagLayout());
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);

		final JFXPanel jfxPanel = new JFXPanel();
		jfxPanel.setMaximumSize(TrainerFrame.FRAME_SIZE);

		add(jfxPanel);

		// JavaFX scenes and nodes must be created on the JavaFX application thread, so the
		// embedded panel stays empty until this task has run.
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				GaldalioInternalFrameFx kif = new GaldalioInternalFrameFx(name, pane);

				BorderPane root = new BorderPane(kif);
				root.setBackground(Background.EMPTY);
				root.setMinSize(900, 600);
				root.setPrefSize(900, 600);
				root.setMaxSize(900, 600);
				BorderPane.setMargin(kif, new Insets(8));

				Scene scene = new Scene(root);
				scene.setFill(Color.TRANSPARENT);

				jfxPanel.setScene(scene);

				jfxPanel.setOpaque(false);
			}
		});
	}
}
