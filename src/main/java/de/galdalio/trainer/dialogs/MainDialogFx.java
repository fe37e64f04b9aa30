/*
 * Embeds a JavaFX scene in a Swing panel to show the trainer's start screen. The screen has two
 * training menus (written multiple-choice and oral text questions), an optional online-duel column
 * and an info bar. The constructor adds a JFXPanel and defers building to the JavaFX application
 * thread. There initFX builds the fixed regions once, and initRootPaneContent arranges them in a
 * fixed-size grid. Menu buttons mirror Swing Actions: label, tooltip and enabled state follow the
 * Action, and clicks are handed back to the Swing event thread. The "showOnlineGame" setting picks
 * the third column, and toggling it writes the setting and rebuilds the grid.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.forms.factories.Borders;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerFrame.Actions;
import de.galdalio.trainer.TrainerMain;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.dialogs.onlineGame.OnlineGameContainer;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.swingx.DesktopApi;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main dialog with the menu
 */
@SuppressWarnings("unused")
public class MainDialogFx extends JPanel {

    private static final long serialVersionUID = -6119261591854596598L;


    /**
     * initRootPaneContent uses these as minimum, preferred and maximum size, so the grid keeps
     * exactly this size however the window changes.
     */
    public static final int DIALOG_WIDTH = 900;
    public static final int DIALOG_HEIGHT = 600;
    /**
     * Base gap in pixels for every grid margin; the title, upper menu text and logo use 2.5 times
     * this value (20 px).
     */
    public static final double GRID_SPACING = 8;


    /**
     * Every key read below must be present, because getButtonFromSwingAction reads values from the
     * Action directly.
     */
    private final Map<Actions, Action> actionMap;
    private final TrainerModel model;

    /**
     * Assigned in initFX on the JavaFX thread, so all four are null until that deferred call has
     * run.
     */
    private BorderPane rootPane;
    /**
     * The two menus and the info bar are built once and reused by every call of
     * initRootPaneContent; adding them to a new grid moves them out of the old one, since a JavaFX
     * node has only one parent.
     */
    private Region mcMenu;
    private Region oralMenu;
    private Region infoBar;

    private final TrainerFrame trainerFrame;

    /**
     * Assigned only by galdalioNewsButton, so it stays null in demo mode and before initFX runs;
     * possiblyUpdateGaldalioNewsButton returns early while it is null.
     */
    private Circle redDot = null;
    private static final Logger logger = LoggerFactory.getLogger(MainDialogFx.class);

    public MainDialogFx(Map<Actions, Action> actionMap, TrainerModel model, TrainerFrame trainerFrame) {
        this.actionMap = actionMap;
        this.model = model;
        this.trainerFrame = trainerFrame;
        // With a single child and no constraints, GridBagLayout centres the JFXPanel at its
        // preferred size.
        setLayout(new GridBagLayout());
        setOpaque(false);
        setBorder(Borders.DIALOG_BORDER);
        final JFXPanel jfxPanel = new JFXPanel();
        // The panel is added empty; its scene is set later by initFX.
        add(jfxPanel);
        // The scene is built on the JavaFX application thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                initFX(jfxPanel);
            }
        });
    }

    /**
     * Must run on the JavaFX application thread. The menus and info bar are built first because
     * initRootPaneContent places them. The empty background, transparent scene fill and non-opaque
     * panel let the Swing background show through.
     */
    protected void initFX(JFXPanel panel) {
        mcMenu = buildWrittenExamsPanel();
        oralMenu = buildOralExamsPanel();
        infoBar = buildInfoPanel();
        rootPane = new BorderPane();
        rootPane.getStylesheets().add("/de/galdalio/trainer/dialogs/onlineGame/online_game.css");
        rootPane.setBackground(Background.EMPTY);
        initRootPaneContent();
        Scene scene = new Scene(rootPane);
        scene.setFill(Color.TRANSPARENT);
        panel.setScene(scene);
        panel.setOpaque(false);
    }

    /**
     * Replaces the centre of rootPane with a freshly built grid. It runs from initFX and again
     * from the show and hide handlers of the duel column, so it needs rootPane and the three
     * regions to exist already. The duel node is created new on every call.
     */
    public void initRootPaneContent() {
        GridPane pane = new GridPane();
        pane.setMinSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        pane.setPrefSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        pane.setMaxSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        pane.setBackground(Background.EMPTY);
        // Row 0 takes all leftover height (at least 300 px) and row 1 keeps at least 120 px for
        // the info bar; with the 600 px grid, row 0 gets up to 480 px.
        RowConstraints mainRow = new RowConstraints();
        mainRow.setMinHeight(300);
        mainRow.setVgrow(Priority.ALWAYS);
        RowConstraints infoRow = new RowConstraints();
        infoRow.setMinHeight(120.0);
        pane.getRowConstraints().addAll(mainRow, infoRow);

        GridPane.setMargin(mcMenu, new Insets(GRID_SPACING));
        // The oral menu has no left margin, so the gap between the first two columns is 8 px
        // rather than 16 px.
        GridPane.setMargin(oralMenu, new Insets(GRID_SPACING, GRID_SPACING, GRID_SPACING, 0));
        GridPane.setMargin(infoBar, new Insets(0, GRID_SPACING, GRID_SPACING, GRID_SPACING));


        ColumnConstraints cc1 = new ColumnConstraints();
        ColumnConstraints cc2 = new ColumnConstraints();
        ColumnConstraints cc3 = new ColumnConstraints();

        GaldalioInternalFrameFx onlineGame;

        //position the online Duell
        if (model.getSettings().getBooleanValue("showOnlineGame")) {
            onlineGame = shownGameNode();
            cc1.setPercentWidth(34);
            cc2.setPercentWidth(33);
            cc3.setPercentWidth(33);
        } else {
            onlineGame = hiddenGameNode();
            cc1.setPercentWidth(47.5);
            cc2.setPercentWidth(47.5);
            cc3.setPercentWidth(5);
        }

        pane.getColumnConstraints().addAll(cc1, cc2, cc3);

        // The three nodes fill columns 0 to 2 of row 0, and the info bar spans all three columns
        // of row 1.
        pane.addRow(0, mcMenu, oralMenu, onlineGame);
        pane.add(infoBar, 0, 1, 3, 1);
        rootPane.setCenter(pane);
    }

    /**
     * Builds the open duel panel. Its hide button stores false in the setting and rebuilds the
     * grid, so the next layout uses hiddenGameNode instead.
     */
    private GaldalioInternalFrameFx shownGameNode() {
        Button hideButton = GaldalioInternalFrameFx.createRightButton(() -> {
            model.getSettings().setBooleanValue("showOnlineGame", false);
            initRootPaneContent();
        });
        Tooltip.install(hideButton, new Tooltip("galdalio-Duell verbergen"));
        // The OnlineGameContainer receives this runnable. It switches to the Swing event thread
        // because it builds a Swing scroll pane and opens a Swing dialog with the signup help
        // text.
        Runnable showMessageRunnable = () -> SwingUtilities.invokeLater(() -> {
            JScrollPane helpMessage = TrainerHtmlUtil.createHTMLMessageScrollPane(
                    model.getHelpRegistry().getHelpItemText("showOnlineGameSignupExplanationMessage"));
            helpMessage.setOpaque(false);
            helpMessage.setBorder(BorderFactory.createEmptyBorder());
            String title = model.getHelpRegistry().getHelpItemTitle("showOnlineGameSignupExplanationMessage");
            trainerFrame.showMessageDialog(title, helpMessage, JOptionPane.INFORMATION_MESSAGE);
        });

        // Each rebuild creates a new container around the same model.getOnlineGame() object.
        OnlineGameContainer onlineGameContainer = new OnlineGameContainer(
                model.getOnlineGame(), trainerFrame, showMessageRunnable);
        GaldalioInternalFrameFx galdalioFrame = new GaldalioInternalFrameFx("galdalio-Duell", hideButton, onlineGameContainer);
        GridPane.setMargin(galdalioFrame, new Insets(GRID_SPACING, GRID_SPACING, GRID_SPACING, 0));
        return galdalioFrame;
    }

    /**
     * Builds the collapsed duel strip. The left button and a click anywhere on the strip both
     * store true in the setting and rebuild the grid with shownGameNode.
     */
    private GaldalioInternalFrameFx hiddenGameNode() {
        Runnable showRunnable = () -> {
            model.getSettings().setBooleanValue("showOnlineGame", true);
            initRootPaneContent();
        };
        Button showButton = GaldalioInternalFrameFx.createLeftButton(showRunnable);
        Tooltip.install(showButton, new Tooltip("galdalio-Duell anzeigen"));
        // One character per line so the caption reads vertically in the narrow 5 % column.
        Text hiddenText = new Text("k\nr\ne\na\nw\ni\n-\nD\nu\ne\nl\nl");
        hiddenText.setTextAlignment(TextAlignment.CENTER);
        VBox collapsedContent = new VBox(hiddenText);
        collapsedContent.setAlignment(Pos.CENTER);
        collapsedContent.setOnMouseClicked(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                showRunnable.run();
            }
        });
        collapsedContent.setCursor(Cursor.HAND);
        // An empty title keeps the frame header short in the collapsed strip.
        GaldalioInternalFrameFx galdalioFrame = new GaldalioInternalFrameFx("", showButton, collapsedContent);
        GridPane.setMargin(galdalioFrame, new Insets(GRID_SPACING, GRID_SPACING, GRID_SPACING, 0));
        return galdalioFrame;
    }

    /**
     * Both menus share buildSelectionPanel; only the five Actions and the written/oral flag
     * differ.
     */
    private Region buildWrittenExamsPanel() {
        return buildSelectionPanel(true,
                actionMap.get(Actions.MC_RANDOM_QUIZ),
                actionMap.get(Actions.WRITTEN_BY_CATEGORY),
                actionMap.get(Actions.WRITTEN_BY_EXAM),
                actionMap.get(Actions.MC_INTENSIVE_CARE),
                actionMap.get(Actions.MC_HISTORY));
    }

    private Region buildOralExamsPanel() {
        return buildSelectionPanel(false,
                actionMap.get(Actions.TEXT_RANDOM_QUIZ),
                actionMap.get(Actions.ORAL_BY_CATEGORY),
                actionMap.get(Actions.ORAL_BY_EXAM),
                actionMap.get(Actions.TEXT_INTENSIVE_CARE),
                actionMap.get(Actions.TEXT_HISTORY));
    }

    /**
     * Stacks header texts above a column of five buttons. Extra 5 px spacers split the buttons
     * into three groups: random quiz; by category and by exam; intensive care and history. The mc
     * flag picks German texts for the written or oral exam.
     */
    private Region buildSelectionPanel(boolean mc,
                                       Action randomQuizAction,
                                       Action byCategoryAction,
                                       Action byExamAction,
                                       Action intensiveCareAction,
                                       Action historyAction) {
        Text centerText = new Text("Training für die");
        centerText.setTextAlignment(TextAlignment.CENTER);
        Text centerText2 = new Text((mc ? "Schriftliche" : "Mündliche") + " Prüfung");
        centerText2.setTextAlignment(TextAlignment.CENTER);
        centerText2.setFont(Font.font("Arial", FontWeight.BOLD, 16));
        String infoText = mc
                ? "Die schriftliche Prüfung besteht aus\nFragen nach dem\nMultiple-Choice-Prinzip."
                : "Die mündliche Prüfung besteht\naus reinen Textfragen\nohne eindeutige Antwortmöglichkeit.";
        Text exampleText = new Text(infoText);
        exampleText.setTextAlignment(TextAlignment.CENTER);
        Region upperSpace = new Region();
        upperSpace.setPrefHeight(30);
        VBox upperPanel = new VBox(5.0, centerText, centerText2, upperSpace, exampleText);
        upperPanel.setFillWidth(true);
        upperPanel.setAlignment(Pos.CENTER);
        Text chooseText = new Text("Auswählen:");
        Button randomQuizButton = getButtonFromSwingAction(randomQuizAction);
        Button byCategoryButton = getButtonFromSwingAction(byCategoryAction);
        Button byExamButton = getButtonFromSwingAction(byExamAction);
        Button intensiveCareButton = getButtonFromSwingAction(intensiveCareAction);
        Button historyButton = getButtonFromSwingAction(historyAction);
        // An unbounded maximum width lets each button stretch to the VBox width, so all buttons in
        // a menu are equally wide.
        randomQuizButton.setMaxWidth(Double.MAX_VALUE);
        byCategoryButton.setMaxWidth(Double.MAX_VALUE);
        byExamButton.setMaxWidth(Double.MAX_VALUE);
        intensiveCareButton.setMaxWidth(Double.MAX_VALUE);
        historyButton.setMaxWidth(Double.MAX_VALUE);
        Region s1 = new Region();
        Region s2 = new Region();
        s1.setPrefHeight(5);
        s2.setPrefHeight(5);
        VBox centerPanel = new VBox(10,
                chooseText,
                randomQuizButton,
                s1,
                byCategoryButton,
                byExamButton,
                s2,
                intensiveCareButton,
                historyButton);
        centerPanel.setBackground(Background.EMPTY);
        centerPanel.setFillWidth(true);
        BorderPane borderPane = new BorderPane();
        borderPane.setCenter(centerPanel);
        // Caps the button column at 60 % of the panel width; for example, a 300 px wide panel
        // gives a column of at most 180 px, centred by the next line.
        centerPanel.maxWidthProperty().bind(borderPane.widthProperty().multiply(0.6));
        BorderPane.setAlignment(centerPanel, Pos.CENTER);
        borderPane.setTop(upperPanel);
        BorderPane.setMargin(upperPanel, new Insets(GRID_SPACING * 2.5));
        borderPane.setBackground(Background.EMPTY);
        return new GaldalioInternalFrameFx("Training " + (mc ? "Schriftliche" : "Mündliche") + " Prüfung", borderPane);
    }

    /**
     * Copies the Action's NAME as label, its SHORT_DESCRIPTION as tooltip (only when not null or
     * empty) and its enabled state. A listener then keeps tooltip and disabled state in step with
     * later Action changes.
     */
    private Button getButtonFromSwingAction(Action swingAction) {
        Button button = new Button((String) swingAction.getValue(Action.NAME));
        String tooltip = (String) swingAction.getValue(Action.SHORT_DESCRIPTION);
        if (tooltip != null && !"".equals(tooltip)) {
            button.setTooltip(new Tooltip(tooltip));
        }
        button.setDisable(!swingAction.isEnabled());
        swingAction.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // The Action changes on the Swing event thread, the button lives on the JavaFX thread.
                Platform.runLater(() -> {
                    switch (event.getPropertyName()) {
                        case Action.SHORT_DESCRIPTION:
                            button.setTooltip(new Tooltip((String) event.getNewValue()));
                            break;
                        // "enabled" is the property name that Swing Actions fire when setEnabled
                        // changes the state.
                        case "enabled":
                            button.setDisable(!swingAction.isEnabled());
                            break;
                    }
                });
            }
        });
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The Action runs later on the Swing event thread with a null event, so each
                // mapped Action must not read its event argument.
                SwingUtilities.invokeLater(() -> swingAction.actionPerformed(null));
            }
        });
        return button;
    }

    /**
     * Title on the left, then a purchase notice in demo mode or the news button otherwise, and the
     * logo on the right.
     */
    private Region buildInfoPanel() {
        BorderPane borderPane = new BorderPane();
        borderPane.setLeft(titleText());
        if (GaldalioGlobals.isDemo()) {
            borderPane.setCenter(demoText());
        } else {
            borderPane.setCenter(galdalioNewsButton());
        }
        borderPane.setRight(logo());
        return new GaldalioInternalFrameFx(borderPane);
    }

    /**
     * Overlays a translucent red dot at the button's top-right corner. The stack is bound to the
     * button size plus 6 px, so the dot sits at the button's edge. The update call sets the dot's
     * first visibility from the Action.
     */
    private Node galdalioNewsButton() {
        Button button = getButtonFromSwingAction(actionMap.get(Actions.GALDALIO_NEWS));
        button.setMaxWidth(200);
        StackPane stackPane = new StackPane(button);
        redDot = new Circle(button.getWidth(), button.getHeight(), 5, new Color(1d, 0d, 0d, 0.7d));
        stackPane.getChildren().add(redDot);
        StackPane.setAlignment(redDot, Pos.TOP_RIGHT);
        stackPane.setAlignment(Pos.CENTER);
        stackPane.maxWidthProperty().bind(button.widthProperty().add(6));
        stackPane.maxHeightProperty().bind(button.heightProperty().add(6));
        BorderPane borderPane = new BorderPane(stackPane);
        possiblyUpdateGaldalioNewsButton();
        return borderPane;

    }

    /**
     * Public so callers can refresh the dot after news is checked. It does nothing in demo mode or
     * before the dot exists, and it needs the news Action to hold a Boolean under "NEW_MESSAGES",
     * because the cast unboxes it.
     */
    public void possiblyUpdateGaldalioNewsButton() {
        if (GaldalioGlobals.isDemo()) {
            return;
        }
        if (redDot == null) {
            return;
        }
        boolean hasNewMessages = (boolean) actionMap.get(Actions.GALDALIO_NEWS).getValue("NEW_MESSAGES");
        redDot.setVisible(hasNewMessages);
    }

    protected void refreshNews() {
        trainerFrame.checkForGaldalioNews();
    }

    /**
     * Loads the logo from the classpath. Try-with-resources closes the stream after the Image has
     * read it; if an IOException occurs, an empty Pane takes the logo's place.
     */
    private Node logo() {
        try (InputStream is = TrainerMain.class
                .getResourceAsStream("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif")) {
            ImageView imageView = new ImageView(new Image(is));
            BorderPane.setAlignment(imageView, Pos.CENTER);
            // A 50 px left margin keeps the logo away from the centre content.
            BorderPane.setMargin(imageView, new Insets(0, GRID_SPACING * 2.5, 0, 50));
            return imageView;
        } catch (IOException e) {
            logger.error("Logo-Datei nicht gefunden! (LOGO_PATH: "
                    + "/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif" + ")", e);
            return new Pane();
        }
    }

    private VBox titleText() {
        Text galdalioText = new Text("galdalio ");
        galdalioText.setFont(Font.font("Arial", FontWeight.BOLD, FontPosture.REGULAR, 25));
        Text prüfungstrainerText = new Text("Prüfungstrainer");
        prüfungstrainerText.setFont(Font.font("Arial", FontWeight.BOLD, FontPosture.ITALIC, 25));
        Text yearText = new Text(" 2023");
        yearText.setFont(Font.font("Arial", FontWeight.BOLD, FontPosture.REGULAR, 25));
        TextFlow textFlow = new TextFlow(galdalioText, prüfungstrainerText, yearText);
        textFlow.setTextAlignment(TextAlignment.RIGHT);
        Text copyrightText = new Text("© 2007-2023 Muster Medien GmbH");
        copyrightText.setFont(Font.font("Arial", 10));

        VBox titleTextPanel = new VBox(3, textFlow, copyrightText);
        titleTextPanel.setAlignment(Pos.CENTER_LEFT);
        titleTextPanel.setFillWidth(false);
        // Binding the maximum width to the flow's preferred width keeps the title block from
        // stretching across the info bar.
        titleTextPanel.maxWidthProperty().bind(textFlow.prefWidthProperty());
        BorderPane.setAlignment(titleTextPanel, Pos.CENTER_LEFT);
        BorderPane.setMargin(titleTextPanel, new Insets(GRID_SPACING * 2.5));
        return titleTextPanel;
    }

    /**
     * Demo-mode notice with a red prompt and a purchase hyperlink stacked vertically.
     */
    private HBox demoText() {
        Text purchaseText = new Text("Hier können Sie die Vollversion kaufen: ");
        purchaseText.setFill(Color.RED);
        Hyperlink purchaseUrl = new Hyperlink("https://www.publisher.example/software/");
        // Clearing the hyperlink's border and padding aligns it with the prompt text above.
        purchaseUrl.setStyle(
                        "-fx-border-color: transparent;" +
                        "-fx-padding: 0;");
        purchaseUrl.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Runs on the Swing event thread. DesktopApi.browse is tried first; if it throws,
                // BrowserLauncher is tried, and a second failure is only logged.
                SwingUtilities.invokeLater(() -> {
                    try {
                        logger.info("Buy-Full-Version-URL clicked.");
                        DesktopApi.browse(new URI("https://www.publisher.example/software/"));
                    } catch (Exception e) {
                        logger.error("Desktop.browse hat nicht funktioniert! (url: " + "https://www.publisher.example/software/" + ")", e);
                        logger.info("Versuche BrowserLauncher...");
                        try {
                            new BrowserLauncher().openURLinBrowser("https://www.publisher.example/software/");
                        } catch (Exception ex) {
                            logger.error("Konnte URL nicht öffnen! (url: " + "https://www.publisher.example/software/" + ")", ex);
                        }
                    }
                });
            }
        });
        VBox demoTextPane = new VBox(2.0, purchaseText, purchaseUrl);
        demoTextPane.setAlignment(Pos.CENTER_LEFT);
        HBox pane = new HBox(demoTextPane);
        pane.setAlignment(Pos.CENTER);
        return pane;
    }
}
