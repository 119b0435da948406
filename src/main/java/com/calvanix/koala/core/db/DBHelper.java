/*
 * Creates and upgrades the local SQLite database that stores question banks, questions, per-bank
 * answer statistics, the user's answers, an action log and a file cache index. SQLiteOpenHelper
 * calls onCreate on a fresh install and onUpgrade when the stored version is lower than 3. Both
 * paths finish by calling createActionLogTable and createDiskCacheTable, whose IF NOT EXISTS
 * statements make repeated calls harmless. Every table uses an autoincrement _id, and four of them
 * declare ON CONFLICT REPLACE keys, so inserting a duplicate key overwrites the existing row
 * instead of failing.
 */
package com.calvanix.koala.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作Helper。DB创建及升级都依赖于此Helper。
 */

public class DBHelper extends SQLiteOpenHelper {

	// 数据库名称
	private static final String DATABASE_NAME = "koala.db";

	// 数据库版本，高于已安装数据库的版本时执行onUpgrade
	private static final int DATABASE_VERSION = 3;

	// 构造方法，传入context
	public DBHelper(Context context) {
		// The null cursor factory means queries return the platform's default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// 首次创建数据库时调用，创建各表
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 题库表
		final String SQL_QUESTION_BANK_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS question_bank"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", bank TEXT NOT NULL" //题库id
				+ ", singleChoice INTEGER NOT NULL"//单选题数量
				+ ", multilpeChoice INTEGER" //不定项选择数量
				+ ", judge INTEGER NOT NULL" //判断题数量
				+ ", fillIn INTEGER NOT NULL" //填空题数量
				+ ", answer INTEGER NOT NULL" //应答题数量
				+ ", updateTime TEXT NOT NULL" //最后更新时间
				+ ", UNIQUE (bank) ON CONFLICT REPLACE"
				+ ")";
		// Inserting a bank that is already present deletes the old row and inserts a new one with
		// a new _id.
		db.execSQL(SQL_QUESTION_BANK_CREATE_TABLE);

		// 试题表
		final String SQL_QUESTION_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS question"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", questionId TEXT NOT NULL" //试题id
				+ ", bank TEXT NOT NULL" //所属题库id
				+ ", questionType INTEGER NOT NULL" //试题类型
				+ ", chapter TEXT NOT NULL" //章节
				+ ", objective INTEGER NOT NULL" //是否客观题
				+ ", questionStem TEXT NOT NULL" //题干内容
				+ ", questionAttachmentUrls TEXT" //题干附件下载地址列表
				+ ", answerOptions TEXT" //选项列表
				+ ", answer TEXT" //正确答案
				+ ", answerAttachmentUrls TEXT" //答案附件下载地址列表
				+ ", degreeOfDifficulty INTEGER NOT NULL" //难度等级
				+ ", knowledgePoints TEXT" //知识点列表
				+ ", proposedAnswerTime INTEGER NOT NULL" //建议用时
				+ ", authorTime TEXT NOT NULL" //最后编辑时间
				+ ", author TEXT NULL" //作者
				+ ", favorite INTEGER NOT NULL DEFAULT 0" //收藏标志
				+ ", UNIQUE (questionId) ON CONFLICT REPLACE"
				+ ")";
		// Because REPLACE inserts a whole new row, re-saving a question without the favorite
		// column resets it to the default 0.
		db.execSQL(SQL_QUESTION_CREATE_TABLE);

		// 题库统计表
		final String SQL_QUIZ_STAT_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS quiz_stat"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", bank TEXT NOT NULL"
				+ ", questionType TEXT NOT NULL"
				+ ", chapter TEXT" //章节，可为空
				+ ", totalCount INTEGER NOT NULL"
				+ ", answeredCount INTEGER NOT NULL"
				+ ", correctCount INTEGER NOT NULL"
				+ ", UNIQUE (bank,questionType,chapter) ON CONFLICT REPLACE"
				+ ")";
		// SQLite treats NULLs as distinct in a UNIQUE constraint, so rows whose chapter is NULL
		// never replace one another.
		db.execSQL(SQL_QUIZ_STAT_CREATE_TABLE);

		// 答题表
		final String SQL_QUIZ_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS quiz"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", questionId TEXT NOT NULL" //试题id
				+ ", answer TEXT NOT NULL" //用户答案
				+ ", answerAttachmentUrls TEXT" //用户答案附件地址列表
				+ ", correct INTEGER" //是否答对，可为空
				+ ", beginTime TEXT NOT NULL" //开始答题时间
				+ ", answerTime INTEGER NOT NULL" //答题用时
				+ ", UNIQUE (questionId) ON CONFLICT REPLACE"
				+ ")";
		// Only the latest answer per questionId is kept, since saving another answer for the same
		// question replaces the earlier row.
		db.execSQL(SQL_QUIZ_CREATE_TABLE);

		// These two helpers are shared with onUpgrade, so fresh installs and upgraded databases
		// end up with the same tables.
		createActionLogTable(db);
		
		createDiskCacheTable(db);
	}

	/**
	 * 数据库升级时调用，执行alter。
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 needs a schema change. From version 2 only the create-if-missing calls
		// below run; from version 1 to 3 the ALTER, the UPDATE and both creates all run.
		switch(oldVersion) {
			case 1:
				// Databases created at version 1 lack this column, while onCreate already includes
				// it for new installs.
				db.execSQL("ALTER TABLE question ADD COLUMN  author TEXT NULL");
				
				//填充默认作者
				db.execSQL("UPDATE question SET author=?", new Object[]{"广东省高等学校教学考试管理中心"});
		}
		
		//确保表存在
		createActionLogTable(db);
		
		createDiskCacheTable(db);
	}

	/**
	 * 创建用户操作日志表（如不存在）
	 */
	public void createActionLogTable(SQLiteDatabase db){
		// A new log row starts with uploaded as 0 unless the insert sets it.
		final String SQL_ACTION_LOG_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS action_log"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", time TEXT NOT NULL" //操作发生时间
				+ ", action TEXT NOT NULL" //操作类型
				+ ", details TEXT" //操作详情
				+ ", uploaded INTEGER NOT NULL DEFAULT 0" //是否已上报
				+ ")";
		db.execSQL(SQL_ACTION_LOG_CREATE_TABLE);
	}

	/**
	 * 创建硬盘缓存表（如不存在）
	 */
	public void createDiskCacheTable(SQLiteDatabase db){
		// This table has no UNIQUE key, so inserts always add rows and never replace existing
		// ones.
		final String SQL_DISK_CACHE_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS disk_cache"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", time TEXT NOT NULL" //文件更新时间
				+ ", remoteUrl TEXT NULL" //文件的远程地址
				+ ", localPath TEXT NOT NULL" //文件的本地路径
				+ ", purpose TEXT NULL" //存储此文件的目的
				+ ", fileType TEXT NOT NULL" //文件类型
				+ ", fileSize INTEGER NOT NULL DEFAULT 0" //文件大小
				+ ")";
		db.execSQL(SQL_DISK_CACHE_CREATE_TABLE);
	}
}
