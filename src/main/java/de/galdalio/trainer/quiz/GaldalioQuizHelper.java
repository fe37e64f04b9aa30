/*
 * Derives display text and ratios for a quiz: a title built from its card-box level or from the
 * exams and categories its questions cover, the share of answered questions and the share of
 * correct answers. Titles come from TrainerTextResources keys, some with counts substituted in.
 */
package de.galdalio.trainer.quiz;

import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.collection.ArrayListQuestionPool;

import de.galdalio.trainer.util.TrainerTextResources;

import java.util.HashSet;
import java.util.Set;

public class GaldalioQuizHelper {

    /**
     * Levels are shown one-based, so level 0 is titled with 1.
     */
    static public String getTitle(GaldalioQuiz quiz) {
        String title = "";

        if (quiz.isCardBoxSelection()) {
            title = TrainerTextResources.getString("QUIZ_TITLE_CARD_BOX") + " "
                    + (quiz.cardBoxLevel() + 1);
        } else {
            title = getCategoryExam(quiz);
        }

        return title;
    }

    /**
     * Checks run from most to least specific and the first non-empty title wins: one exam covering
     * all questions, several exams jointly covering them, any exams at all, several categories,
     * one category, and finally an error text.
     */
    static private String getCategoryExam(GaldalioQuiz quiz) {

        String title = "";
        ArrayListQuestionPool questions = new ArrayListQuestionPool(quiz.getQuestions());
        Set<Category> categories = questions.getCategories();
        Set<Exam> exams = questions.getExams();

        if (exams.size() == 1) {
            Exam exam = exams.iterator().next();
            // Equal counts mean every question belongs to this exam; with 30 questions and an exam
            // pool of 25, the title falls through to the later checks.
            if (questions.getQuestionCount() == questions.getQuestionPoolForExam(exam)
                    .getQuestionCount()) {
                return exam.getTitle();
            }
        }

        if (exams.size() > 1) {
            // A set counts a question shared by two exams only once, so a union size equal to the
            // total means no question lies outside the exams.
            Set<Object> allQuestions = new HashSet<Object>();
            for (Exam exam : exams) {
                allQuestions.addAll(questions.getQuestionPoolForExam(exam).getQuestions());
            }
            if (questions.getQuestionCount() == allQuestions.size()) {
                title =
                        TrainerTextResources.getStringWithSubstitution("QUIZ_TITLE_SEVERAL_EXAMS",
                                exams.size() + "");
            }
        }

        // Reached when exams exist but do not cover every question.
        if (title.equals("") && exams.size() > 0) {
            title =
                    TrainerTextResources.getStringWithSubstitution("QUIZ_TITLE_SEVERAL_CATEGORIES_EXAMS",
                            new String[] { categories.size() + "", exams.size() + "" });
        }

        if (title.equals("") && categories.size() > 1) {
            title =
                    TrainerTextResources.getStringWithSubstitution("QUIZ_TITLE_SEVERAL_CATEGORIES",
                            categories.size() + "");
        }

        if (title.equals("") && categories.size() == 1) {
            return categories.iterator().next().getTitle();
        }

        if (title.equals("")) {
            // With neither exams nor categories, an empty pool gets its own message.
            if (questions.getQuestionCount() == 0) {
                title = TrainerTextResources.getString("QUIZ_TITLE_NO_QUESTIONS_ERROR");
            } else {
                title = TrainerTextResources.getString("ERROR");
            }
        }

        return title;
    }

    public static Double getProgress(GaldalioQuiz quiz) {

        final int count = quiz.getQuestionCount();
        final int answered = quiz.getAnsweredQuestionCount();

        // Yields a fraction from 0 to 1, e.g. 3 of 12 answered gives 0.25; an empty quiz gives 0
        // instead of dividing by zero.
        return count > 0 ? ((double) answered) / ((double) count) : 0;
    }

    public static Double getCorrect(GaldalioQuiz quiz) {

        final int count = quiz.getQuestionCount();
        final int correct = quiz.getCorrectAnswersCount();

        double res = count > 0 ? ((double) correct) / ((double) count) : 0;
        // In exam mode the score is withheld as null while questions remain unanswered, so callers
        // must handle null.
        if (quiz.isExamMode() && quiz.hasUnanswered(false)) {
            return null;
        } else {
            return res;
        }
    }

}
