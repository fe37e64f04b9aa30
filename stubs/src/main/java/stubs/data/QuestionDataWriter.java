/*
 * Stands in for the question database, which can't be had: turns a plain question file (JSON)
 * into the question data file the trainer reads (data/data.bin: one serialized
 * ArrayListQuestionPool).
 *
 * Usage: QuestionDataWriter <questions.json> [<output file, default data/data.bin>]
 *
 * The JSON file holds {"questions": [...]}; each question has "id" (int, unique), "type" (SINGLE,
 * COMBI or TEXT), "title", "text" and "comment" (HTML), "category", and optionally "exam",
 * "answers" (the choices), "combiAnswers" (the numbered statements of a COMBI question) and
 * "correctAnswerBits" (choice i is bit 2^i; SINGLE and COMBI have exactly one correct choice,
 * TEXT questions have no choices).
 */
package stubs.data;

import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.Question;
import com.jquizengine.questions.collection.ArrayListQuestionPool;

import de.jalmero.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionDataWriter {

	private static final Logger logger = LoggerFactory.getLogger(QuestionDataWriter.class);

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Aufruf: QuestionDataWriter <Fragendatei.json> [<Zieldatei, Vorgabe data/data.bin>]");
			System.exit(2);
		}
		File in = new File(args[0]);
		File out = new File(args.length > 1 ? args[1] : "data" + File.separator + "data.bin");

		ArrayListQuestionPool pool = readQuestions(in);
		File dir = out.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			throw new IOException("Verzeichnis " + dir + " kann nicht angelegt werden");
		}
		Util.writeObjectToFile(pool, out);
		logger.info(pool.getQuestionCount() + " Fragen in " + pool.getCategories().size() + " Kategorien und "
				+ pool.getExams().size() + " Prüfungen nach " + out.getPath() + " geschrieben");
	}

	static ArrayListQuestionPool readQuestions(File file) throws IOException {
		JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		JSONArray array = root.getJSONArray("questions");

		Map<String, Category> categories = new HashMap<String, Category>();
		Map<String, Exam> exams = new HashMap<String, Exam>();
		Set<Integer> ids = new HashSet<Integer>();
		List<Question> questions = new ArrayList<Question>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			int id = json.getInt("id");
			if (!ids.add(id)) {
				throw new IllegalArgumentException("Frage " + id + " kommt mehrfach vor");
			}
			Question.Type type = Question.Type.valueOf(json.getString("type"));
			List<String> answers = strings(json.optJSONArray("answers"));
			int bits = json.optInt("correctAnswerBits", 0);
			if (bits < 0 || bits >= (1 << answers.size()) || (type != Question.Type.TEXT && Integer.bitCount(bits) != 1)) {
				throw new IllegalArgumentException("Frage " + id + ": correctAnswerBits " + bits
						+ " passt nicht zu " + answers.size() + " Antworten");
			}

			String categoryTitle = json.getString("category");
			Category category = categories.computeIfAbsent(categoryTitle, Category::new);
			String examTitle = json.optString("exam", null);
			Exam exam = examTitle != null ? exams.computeIfAbsent(examTitle, Exam::new) : null;

			questions.add(new Question(id, type, json.getString("title"), json.getString("text"),
					json.optString("comment", ""), answers, strings(json.optJSONArray("combiAnswers")), bits,
					category, exam));
		}
		return new ArrayListQuestionPool(questions);
	}

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		}
		return list;
	}
}
