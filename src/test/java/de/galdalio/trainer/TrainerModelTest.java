package de.galdalio.trainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.collection.QuestionPool;

class TrainerModelTest {

	@Test
	void startsOverTheSampleDataAndKeepsSettingsAcrossStarts() throws Exception {
		File appDir = TrainerTestSupport.freshApplicationDirectory();
		TrainerModel model = new TrainerModel();

		QuestionPool mcByCategory = model.getMcQuestionsByCategories();
		assertEquals(7, mcByCategory.getQuestionCount());
		assertEquals(2, mcByCategory.getCategories().size());
		for (Category category : mcByCategory.getCategories())
			assertTrue(mcByCategory.getQuestionCountForCategory(category) > 0);

		QuestionPool textByExam = model.getTextQuestionsByExams();
		assertEquals(4, textByExam.getQuestionCount());
		assertEquals(2, textByExam.getExams().size());
		for (Exam exam : textByExam.getExams())
			assertEquals(2, textByExam.getQuestionPoolForExam(exam).getQuestionCount());

		model.getSettings().setBooleanValue("showTutorialOnStartup", false);
		model.getStorage().closeDb();

		System.setProperty(GaldalioGlobals.APP_DIR_PROPERTY, appDir.getAbsolutePath());
		TrainerModel restarted = new TrainerModel();
		assertEquals(false, restarted.getSettings().getBooleanValue("showTutorialOnStartup"));
		restarted.getStorage().closeDb();
	}
}
