/*
 * Tests the upgrade of the app's SQLite database. installOld writes koala.db directly at version 1
 * or 2 with one question row, then DBHelper opens it and must raise it to version 3. Inserting
 * into action_log and disk_cache works only if the upgrade created those tables, and the
 * question's author is read back to check the new or kept column.
 */
package com.calvanix.koala.computer;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvanix.koala.core.db.DBHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	/**
	 * The question columns shared by versions 1 and 2; version 2 adds author, and both versions
	 * end with favorite.
	 */
	private static final String QUESTION_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, questionId TEXT NOT NULL,"
			+ " bank TEXT NOT NULL, questionType INTEGER NOT NULL, chapter TEXT NOT NULL, objective INTEGER NOT NULL,"
			+ " questionStem TEXT NOT NULL, questionAttachmentUrls TEXT, answerOptions TEXT, answer TEXT,"
			+ " answerAttachmentUrls TEXT, degreeOfDifficulty INTEGER NOT NULL, knowledgePoints TEXT,"
			+ " proposedAnswerTime INTEGER NOT NULL, authorTime TEXT NOT NULL";

	/** An installed database of an older version, holding one question */
	private void installOld(int version) {
		// The parent folder may not exist yet in a fresh Robolectric app, so mkdirs comes before
		// the file is opened.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("koala.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE question (" + QUESTION_COLUMNS + (version == 2 ? ", author TEXT NULL" : "")
				+ ", favorite INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("INSERT INTO question (questionId, bank, questionType, chapter, objective, questionStem,"
				+ " degreeOfDifficulty, proposedAnswerTime, authorTime" + (version == 2 ? ", author" : "")
				+ ") VALUES ('q1', 'b', 0, 'c', 1, 's', 1, 1, '20250101000000'" + (version == 2 ? ", '王老师'" : "") + ")");
		// setVersion stores the user_version that SQLiteOpenHelper compares with its own version
		// to decide whether onUpgrade runs.
		db.setVersion(version);
		db.close();
	}

	private String upgradeAndReadAuthor() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		assertEquals(3, db.getVersion());
		db.execSQL("INSERT INTO action_log (time, action) VALUES ('20260101000000', 'a')");
		db.execSQL("INSERT INTO disk_cache (time, localPath, fileType) VALUES ('20260101000000', '/x', 't')");
		Cursor c = db.rawQuery("SELECT author FROM question WHERE questionId='q1'", null);
		c.moveToNext();
		String author = c.getString(0);
		c.close();
		db.close();
		return author;
	}

	@Test
	public void versionOneGetsTheAuthorColumnAndTheNewTables() {
		installOld(1);
		// A version 1 row has no author column, so the upgrade must give the existing row this
		// author value.
		assertEquals("广东省高等学校教学考试管理中心", upgradeAndReadAuthor());
	}

	@Test
	public void versionTwoKeepsItsAuthorsAndGetsTheNewTables() {
		installOld(2);
		// An author already stored in version 2 must survive the upgrade unchanged.
		assertEquals("王老师", upgradeAndReadAuthor());
	}
}
