/*
 * Serializable snapshot of a quiz's state (question ids, current index, per-question replies, mode
 * flags, time tracker and timestamps) plus a loader for saved quizzes. QuizAdapter rebuilds a
 * jquizengine Quiz from such a snapshot and a question pool, turning each stored reply into a
 * Response for questions present in the pool. loadQuizFromFile instead reads a serialized
 * GaldalioQuiz from a file and hands it the given pool.
 */
package de.galdalio.trainer.quiz;

import com.jquizengine.questions.Question;
import com.jquizengine.questions.collection.QuestionPool;
import com.jquizengine.quiz.Quiz;
import com.jquizengine.quiz.Response;
import com.jquizengine.quiz.Stopwatch;

import de.galdalio.trainer.dialogs.quiz.QuizTimeTracker;
import de.jalmero.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizModel implements Serializable {
    
    private static final long serialVersionUID = -8594942341685260550L;
    
    private ArrayList<Integer> ids = new ArrayList<Integer>();
    private int index; // current question index
    /**
     * Keyed by question id; only questions with an entry get a Response in the adapter.
     */
    private Map<Integer, QuestionReply> replies = new HashMap<Integer, QuestionReply>();
    private boolean isExamMode;
    private boolean hasOnlyTextQuestions;
    private QuizTimeTracker quizTimeTracker;
    /**
     * -1 marks a time not yet set; both timestamps are copied unchanged into the adapter.
     */
    private long startTime = -1;
    private long lastChangedTime = -1;
    
    private static final Logger logger = LoggerFactory.getLogger(QuizModel.class);
    
    private static class QuizAdapter extends Quiz {
        
        private static final long serialVersionUID = 3702207687540580891L;
        
        /**
         * Responses are filled before propUpWithQuestionPool is called, and replies for questions
         * missing from the pool are dropped. quizTimeTracker must be non-null, or building the
         * stopwatch throws.
         */
        public QuizAdapter(QuizModel model, QuestionPool questions) {
            ids.addAll(model.ids);
            // The double cast through the raw Collection is an unchecked conversion of the pool's
            // elements to Question.
            for (Question q : (Collection<Question>) (Collection) questions.getQuestions()) {
                if (model.replies.containsKey(q.getId())) {
                    QuestionReply reply = model.replies.get(q.getId());
                    responses.put(q.getId(),
                        new Response(q, reply.getReply(), reply.getTimeTaken(), reply.isCommitted()));
                }
            }
            propUpWithQuestionPool(questions);
            hasOnlyTextQuestions = model.hasOnlyTextQuestions;
            isExamMode = model.isExamMode;
            startTime = model.startTime;
            lastChangedTime = model.lastChangedTime;
            index = model.index;
            stopwatch = new Stopwatch(model.quizTimeTracker.getQuestionTime(),
                model.quizTimeTracker.getOverallQuestionDuration());
        }
    }
    
    public static GaldalioQuiz loadQuizFromFile(File file, QuestionPool questions) throws IOException,
        ClassNotFoundException, ClassCastException, CloneNotSupportedException {
        // The file must hold a serialized GaldalioQuiz; other content fails with the declared
        // ClassCastException.
        GaldalioQuiz quiz = (GaldalioQuiz) Util.readObjectFromFile(file);
        quiz.propUpWithQuestionPool(questions);
        return quiz;
    }
    
}
