package de.galdalio.trainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.Question;
import com.jquizengine.questions.TitledQuestionGroup;
import com.jquizengine.questions.collection.QuestionPool;

class TrainerModelPoolsTest {

	@Test
	void poolsByCategoryExamAndGroupsAsTheSelectionsQueryThem() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		Category innere = new Category("Innere Medizin");
		Exam spring = new Exam("Examen Frühjahr 2021");

		QuestionPool byCategory = model.getMcQuestionsByCategories();
		assertEquals(3, byCategory.getQuestionCountForCategory(innere));
		assertEquals(4, byCategory.getQuestionPoolForCategory(new Category("Pharmakologie")).getQuestionCount());
		// a question without an exam is in no exam pool
		assertEquals(6, model.getMcQuestionsByExams().getQuestionCount());
		assertEquals(3, model.getMcQuestionsByExams().getQuestionPoolForExam(spring).getQuestionCount());
		// a category and an exam select the union of their questions
		List<TitledQuestionGroup> groups = Arrays.asList(innere, spring);
		assertEquals(5, byCategory.getQuestionCountForGroups(groups));
		assertEquals(5, byCategory.getQuestionPoolForGroups(groups).getQuestionCount());

		// at most as many random questions as asked for, all from the groups
		QuestionPool drawn = byCategory.getRandomQuestionPoolForGroups(groups, 2);
		assertEquals(2, drawn.getQuestionCount());
		for (Question q : drawn.getQuestions())
			assertTrue(q.getCategory().equals(innere) || spring.equals(q.getExam()));

		// the random quiz of TrainerFrame: all categories and exams, at most 60 questions
		for (QuestionPool all : Arrays.asList(model.getAllMcQuestions(), model.getAllTextQuestions())) {
			List<TitledQuestionGroup> allGroups = new ArrayList<>(all.getCategories());
			allGroups.addAll(all.getExams());
			assertEquals(all.getQuestionCount(), all.getRandomQuestionPoolForGroups(allGroups, 60).getQuestionCount());
		}
		model.getStorage().closeDb();
	}

	@Test
	void filtersNarrowACloneAndLeaveTheModelsPoolsWhole() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		QuestionPool all = model.getAllMcQuestions();
		Question mc = all.getQuestions().get(0);
		model.addQuestionToIcu(mc);
		model.addQuestionToIcu(model.getAllTextQuestions().getQuestions().get(0));
		model.setCardBoxLevel(mc, 0);

		// the ICU count of the selection dialogs: getIntersection leaves the pool as it is
		assertEquals(1, all.getIntersection(model.getIcuQuestions()).getQuestionCount());
		assertEquals(7, all.getQuestionCount());
		assertEquals(1, model.getIcuQuestionsMc().getQuestionCount());
		assertEquals(1, model.getIcuQuestionsText().getQuestionCount());

		// applyFilters: intersect narrows the clone only
		QuestionPool choosable = all.getClone();
		choosable.intersect(model.getUnansweredQuestions());
		assertEquals(6, choosable.getQuestionCount());
		choosable.intersect(model.getIcuQuestions());
		assertEquals(0, choosable.getQuestionCount());
		assertEquals(7, all.getQuestionCount());

		// each call gives a fresh pool of the unanswered questions
		model.getUnansweredQuestions().intersect(choosable);
		assertEquals(10, model.getUnansweredQuestions().getQuestionCount());
		model.getStorage().closeDb();
	}
}
