/*
 * Feeds CSV text with a header row to each model's static readFromCsvString and checks the typed
 * fields. Quoted cells keep their newlines and commas, empty optional cells become null, and
 * numbers and 0/1 flags are parsed. assertRefused calls the reader by reflection, so any class
 * with readFromCsvString(String) can be passed, and it requires a SuperCsvException when a
 * required cell is blank.
 */
package com.calvanix.koala.iexam.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.supercsv.exception.SuperCsvException;

public class CsvReadersTest {

	private static void assertRefused(String csv, Class<?> reader) throws Exception {
		// fail throws an AssertionError, which the catch below does not take, so a reader that
		// accepts the row fails the test.
		try {
			reader.getMethod("readFromCsvString", String.class).invoke(null, csv);
			fail("a missing required cell was read");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SuperCsvException);
		}
	}

	@Test
	public void questionsAndBanks() throws Exception {
		String header = "questionId,questionStem,questionAttachmentUrls,answerOptions,objective,answer,answerAttachmentUrls,"
				+ "degreeOfDifficulty,knowledgePoints,tags,proposedAnswerTime,authorDate,author\r\n";
		List<Question> questions = Question.readFromCsvString(header
				+ "q1,题干,,\"A.一\nB.二\",1,B,,2,\"点1,点2\",第一章,3,2025/09/01 10:00:00,张老师\r\n"
				+ "q2,操作,text/plain:/upload/a.txt,,0,,,0,,,5,2025/09/02 11:30:15,李老师\r\n");
		assertEquals(2, questions.size());
		Question q1 = questions.get(0);
		assertEquals("A.一\nB.二", q1.getAnswerOptions());
		// The objective cell "1" reads as true and "0" as false, and the empty attachment cell
		// reads as null.
		assertTrue(q1.isObjective());
		assertEquals(2, q1.getDegreeOfDifficulty());
		assertEquals("点1,点2", q1.getKnowledgePoints());
		assertNull(q1.getQuestionAttachmentUrls());
		Question q2 = questions.get(1);
		assertFalse(q2.isObjective());
		assertNull(q2.getTags());
		assertEquals(5, q2.getProposedAnswerTime());
		// The only blank cell here is the last one, author, so author is required.
		assertRefused(header + "q3,题干,,,1,A,,1,,,2,2025/09/01 10:00:00,\r\n", Question.class);

		String banks = "questionBankName,singleChoiceQuestionCount,multilpeChoiceQuestionCount,judgeQuestionCount,"
				+ "fillInQuestionCount,answerQuestionCount,importDate,importer\r\n";
		QuestionBank bank = QuestionBank.readFromCsvString(banks + "基础,10,5,20,8,2,2025/09/01 12:00:00,中心\r\n").get(0);
		assertEquals("基础", bank.getQuestionBankName());
		// The total is the sum of the five type counts: 10 + 5 + 20 + 8 + 2 = 45.
		assertEquals(45, bank.getTotalQuestionCount());
		assertRefused(banks + "基础,10,,20,8,2,2025/09/01 12:00:00,中心\r\n", QuestionBank.class);
	}

	@Test
	public void examinationsAndPapers() throws Exception {
		String header = "scheduleName,bankName,paperId,duration,totalScore,questionTypes,openTime,closeTime,examStatus,"
				+ "spentTime,markStatus,finalScore,questionTypeScores\r\n";
		List<Examination> exams = Examination.readFromCsvString(header
				+ "期末,基础,p1,60,100,2,2026-12-20 09:00,2026-12-20 10:00,2,3500,1,88,\"40,48\"\r\n"
				+ "补考,基础,p2,90,100,1,2027-01-05 14:00,2027-01-05 15:30,0,,0,,\r\n");
		assertEquals(88, (int) exams.get(0).getFinalScore());
		assertEquals("40,48", exams.get(0).getQuestionTypeScores());
		assertEquals(3500, (int) exams.get(0).getSpentTime());
		// spentTime and finalScore are read as nullable numbers, so empty cells come back null,
		// while duration is always filled in.
		assertNull(exams.get(1).getSpentTime());
		assertNull(exams.get(1).getFinalScore());
		assertEquals(90, exams.get(1).getDuration());
		// The blank openTime cell makes the row fail.
		assertRefused(header + "期末,基础,p1,60,100,2,,2026-12-20 10:00,0,,0,,\r\n", Examination.class);

		String paper = "questionId,questionStem,questionAttachmentUrls,answerOptions,questionType,answer,"
				+ "answerAttachmentUrls,maxScore,response,score\r\n";
		List<ExaminationQuestion> questions = ExaminationQuestion.readFromCsvString(paper
				+ "e1,题干,,\"A.一\nB.二\",0,B,,50,A,0\r\n" + "e2,操作,,,4,,,50,,\r\n");
		assertEquals("A", questions.get(0).getResponse());
		assertEquals(0, (int) questions.get(0).getScore());
		assertEquals(4, questions.get(1).getQuestionType());
		assertNull(questions.get(1).getResponse());
		assertNull(questions.get(1).getScore());
		// The blank maxScore cell is refused, while blank response and score cells are accepted,
		// as e2 shows.
		assertRefused(paper + "e3,题干,,,0,,,,,\r\n", ExaminationQuestion.class);
	}
}
