/*
 * Stacks one QuizListItemView per quiz in list order. The list is read only once, in the
 * constructor, so the rows match its contents at that moment.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import de.galdalio.trainer.dialogs.onlineGame.OnlineGameContainer;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;

import java.util.List;

import javafx.scene.layout.VBox;

public class QuizListView extends VBox {
    private final List<OnlineGameQuiz> quizList;
    private final OnlineGameContainer ogc;

    public QuizListView(List<OnlineGameQuiz> quizList, OnlineGameContainer ogc) {
        this.quizList = quizList;
        this.ogc = ogc;

        this.setFillWidth(true);
        for (OnlineGameQuiz quiz : this.quizList) {
            QuizListItemView quizItemView = new QuizListItemView(quiz, this.ogc);
            // Each row's minimum width follows the list's, and that width drives the width
            // bindings inside the row.
            quizItemView.minWidthProperty().bind(this.minWidthProperty());
            this.getChildren().add(quizItemView);
        }
    }


}
