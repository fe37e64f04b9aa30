/*
 * Main page of the online game. It stacks two layers: a content pane with the profile header above
 * a scrollable quiz list, and a transparent overlay holding a "new game" button that opens the
 * friends list. The quiz list is rebuilt from the online game's current and finished quizzes on
 * every quiz list change reported by the model. reloadProfile lets the container refresh the
 * header after profile edits.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.OGButton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.OnlineGameScrollPane;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.ProfileHeader;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.QuizListView;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.Subheader;
import de.galdalio.trainer.onlinegame.OnlineGameMain;
import de.galdalio.trainer.onlinegame.OnlineGameModel;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;

import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dashboard extends StackPane {

    private final OnlineGameMain               onlineGame;
    private final OnlineGameContainer          onlineGameContainer;
    /**
     * Set in initLayout during construction, so reloadProfile can always use it.
     */
    private       ProfileHeader                profileHeader;

    private static final Logger logger    = LoggerFactory.getLogger(Dashboard.class);

    public Dashboard(OnlineGameMain onlineGame, OnlineGameContainer onlineGameContainer) {
        this.onlineGame = onlineGame;
        this.onlineGameContainer = onlineGameContainer;
        initLayout();
    }

    private void initLayout() {

        this.getStylesheets().add("/de/galdalio/trainer/dialogs/galdalio_internal_frame.css");
        this.minWidthProperty().bind(onlineGameContainer.widthProperty());

        final ScrollPane listsPane = new OnlineGameScrollPane();
        // The whole list content is rebuilt on each change, whichever quiz changed.
        // Platform.runLater makes sure the scene graph is modified on the JavaFX application
        // thread, whatever thread fires the event.
        this.onlineGame.getModel().addQuizListChangedListener(new OnlineGameModel.QuizListChangedListener() {
            @Override
            public void listChanged(OnlineGameQuiz quiz) {
                Platform.runLater(() -> listsPane.setContent(createQuizListContent()));
            }
        });
        // Fills the list once at construction, since the listener only reacts to later changes.
        listsPane.setContent(this.createQuizListContent());

        profileHeader = new ProfileHeader(onlineGame, onlineGameContainer);

        BorderPane contentPane = new BorderPane();
        contentPane.setTop(profileHeader);
        contentPane.setCenter(listsPane);

        // button overlaps the lower edge of the profile header, right aligned
        OGButton button = new OGButton("+ Neues Spiel", "Ein neues Spiel starten", () -> this.onlineGameContainer.showFriendsList());
        // Vertically the button is centered on the header's bottom edge. With a 120 px header and
        // a 40 px button, layoutY is 100, so 20 px lie above the edge. Horizontally it sits 30 px
        // from the right edge: a width of 600 and a button of 150 give x 420.
        button.layoutYProperty().bind(profileHeader.heightProperty().subtract(button.heightProperty().divide(2)));
        button.layoutXProperty().bind(this.widthProperty().subtract(button.widthProperty()).subtract(30));
        Pane buttonPane = new Pane(button);
        // Without this, the transparent overlay would swallow clicks meant for the list and header
        // underneath, and only the button itself would be clickable.
        buttonPane.setPickOnBounds(false);

        getChildren().addAll(contentPane, buttonPane);
    }

    private VBox createQuizListContent() {
        VBox box = new VBox();
        // Negating the timestamp comparison reverses the order. For timestamps 5 and 9, compareTo
        // is negative, so the negated result puts 9 first.
        Comparator<OnlineGameQuiz> newestFirst = new Comparator<OnlineGameQuiz>() {
            @Override
            public int compare(OnlineGameQuiz quiz1, OnlineGameQuiz quiz2) {
                return -1 * quiz1.getCreatedTimestamp().compareTo(quiz2.getCreatedTimestamp());
            }
        };
        List<OnlineGameQuiz> currentQuizzes = this.onlineGame.getCurrentQuizzes();
        // An empty group adds neither subheader nor list. When both groups are empty, the scroll
        // pane shows an empty box.
        if(! currentQuizzes.isEmpty()) {
            // Sorts the list object returned by getCurrentQuizzes in place before handing it to
            // the list view.
            currentQuizzes.sort(newestFirst);
            Subheader subheader = new Subheader("Läuft gerade");
            QuizListView quizListView = new QuizListView(currentQuizzes, this.onlineGameContainer);
            quizListView.minWidthProperty().bind(box.widthProperty());
            box.getChildren().addAll(subheader, quizListView);
        }
        List<OnlineGameQuiz> finishedQuizzes = this.onlineGame.getFinishedQuizzes();
        if(! finishedQuizzes.isEmpty()) {
            finishedQuizzes.sort(newestFirst);
            Subheader subheader = new Subheader("Beendete Spiele");
            QuizListView quizListView = new QuizListView(finishedQuizzes, this.onlineGameContainer);
            quizListView.minWidthProperty().bind(box.widthProperty());
            box.getChildren().addAll(subheader, quizListView);
        }
        box.setFillWidth(true);
        return box;
    }

    /**
     * Delegates to the header so profile changes appear without rebuilding the dashboard.
     */
    public void reloadProfile() {
        this.profileHeader.loadProfile();
    }
}
