/*
 * Provides the JavaFX counterpart of the internal frame: a BorderPane with the content in its
 * centre. When a title or toolbar is given, a title bar on top holds the title on the left and the
 * toolbar on the right. Styling comes from one stylesheet through style classes, and the content's
 * class records whether a title bar exists. Static helpers create title buttons that run a
 * Runnable when pressed.
 */
package de.galdalio.trainer.dialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

public class GaldalioInternalFrameFx extends BorderPane
{
	public GaldalioInternalFrameFx(Pane content)
	{
		this(null, content);
	}

	public GaldalioInternalFrameFx(String title, Pane content)
	{
		this(title, null, content);
	}

	public GaldalioInternalFrameFx(String title, Node toolbar, Pane content)
	{
		super(content);

		getStylesheets().add("/de/galdalio/trainer/dialogs/galdalio_internal_frame.css");

		getStyleClass().add("kif");

		content.getStyleClass().add("kif_content");

		// With neither a title nor a toolbar, no title bar is added, and the content is marked so
		// the stylesheet can style it as untitled.
		if (title == null && toolbar == null)
		{
			content.getStyleClass().add("kif_content_no_title");
		}
		else
		{
			BorderPane titleBar = new BorderPane();
			titleBar.getStyleClass().add("kif_title_bar");

			if (title != null)
			{
				Text titleText = new Text(title);
				BorderPane.setAlignment(titleText, Pos.CENTER_LEFT);
				titleBar.setLeft(titleText);
			}

			if (toolbar != null)
			{
				BorderPane.setAlignment(toolbar, Pos.CENTER_RIGHT);
				titleBar.setRight(toolbar);
			}

			setTop(titleBar);

			content.getStyleClass().add("kif_content_with_title");
		}
	}

	public static Button createRightButton(Runnable action)
	{
		return createTitleButton(action, "right-button");
	}

	public static Button createLeftButton(Runnable action)
	{
		return createTitleButton(action, "left-button");
	}

	// creates a title button, fires the given runnable, as an event, with the given style class
	protected static Button createTitleButton(final Runnable action, String styleClass)
	{
		Button b = new Button();
		b.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				action.run();
			}
		});

		// The stylesheet is attached to the button itself, so its style classes take effect even
		// when the button sits outside a frame.
		b.getStylesheets().add("/de/galdalio/trainer/dialogs/galdalio_internal_frame.css");
		b.getStyleClass().addAll("title-button", styleClass);

		return b;
	}
}
