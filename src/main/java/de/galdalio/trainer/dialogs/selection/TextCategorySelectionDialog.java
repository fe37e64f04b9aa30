/*
 * Sets up the category selection for text questions: the card box panel, the card box filter
 * option and exam mode are all switched off. Only the tooltip and explanation keys are specific to
 * text; everything else comes from CategorySelectionDialog.
 */
package de.galdalio.trainer.dialogs.selection;

import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;

import java.util.Map;

import javax.swing.Action;

public class TextCategorySelectionDialog extends CategorySelectionDialog {
    private static final long serialVersionUID = -5110560939967473458L;

    public TextCategorySelectionDialog(TrainerFrame parent, TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap,
                                       QuestionPool allTextQuestions) {
        super(parent, model, actionMap, allTextQuestions);
    }

    @Override
    protected boolean showCardBoxPanel() {
        return false;
    }

    @Override
    protected boolean showCardBoxFilterOption() {
        return false;
    }

    @Override
    protected boolean showExamMode() {
        return false;
    }

    @Override
    protected String getSelectionToolTipText() {
        return getSelectionToolTiptextImpl("SELECTION_LABEL_CATEGORY_SELECTION_TEXT_EXPLANATION");
    }

    @Override
    protected String getExplanationMessageKey() {
        return "showCategorySelectionTextExplanationMessage";
    }
}
