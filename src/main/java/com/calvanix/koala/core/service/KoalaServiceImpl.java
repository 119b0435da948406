/*
 * Provides the app's core service by mixing remote and local work: account, password, file upload,
 * profile and feedback calls are passed straight to the ExamServiceImpl singleton, while action
 * logs and disk cache records go to a DBManager built in the constructor. Question bank sync uses
 * both sides: listQuestionBankNames fetches the remote bank list and caches it in questionBanks,
 * and updateQuestionBank reuses that cache, downloads questions by type into the database and
 * prunes local questions no longer listed. Action logs are first stored locally, then
 * uploadActionLog sends one to the server and marks it as uploaded. The shared instance is created
 * lazily by the first getInstance call.
 */
package com.calvanix.koala.core.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.calvanix.koala.core.db.DBManager;
import com.calvanix.koala.core.model.ActionLog;
import com.calvanix.koala.core.model.DiskCacheInfo;
import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.iexam.model.Question;
import com.calvanix.koala.iexam.model.QuestionBank;
import com.calvanix.koala.iexam.model.UserInfo;
import com.calvanix.koala.iexam.rest.WebServiceManager;
import com.calvanix.koala.iexam.service.ExamServiceImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 云考拉核心服务实现类
 * 
 * @see KoalaService
 */
public class KoalaServiceImpl implements KoalaService {

	/**
	 * Tag used for every Android log line written by this class.
	 */
	private static final String TAG = "koala-core|KoalaServiceImpl";
	/**
	 * Turns an action log date into text for the server, as year-month-day followed by 24-hour
	 * time to the second.
	 */
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Context context;
	private DBManager dbm;

	private static KoalaService instance = null;
	/**
	 * Bank list from the last successful remote fetch; null until listQuestionBankNames or
	 * updateQuestionBank loads it, and updateQuestionBank does not refresh it once it is set.
	 */
	private List<QuestionBank> questionBanks = null;

	/**
	 * 初始化网络服务
	 * 
	 * @param webServiceUrl
	 *            网络服务URL
	 */
	public static void initWebServices(String webServiceUrl) {
		WebServiceManager.initWebServices(webServiceUrl);
	}

	/**
	 * 通过单例设计模式获取云考拉核心服务实例
	 * 
	 * @param context
	 *            Android上下文
	 * @return 云考拉核心服务实例
	 */
	public static KoalaService getInstance(Context context) {
		// Once the instance exists, the context passed in later calls is ignored, and the first
		// caller's context backs the database manager.
		if (instance == null) {
			instance = new KoalaServiceImpl(context);
		}
		return instance;
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            Android上下文
	 */
	public KoalaServiceImpl(Context context) {
		this.context = context;
		dbm = new DBManager(this.context);
	}

	@Override
	public void register(String userName, String password, String name, String phone, String email) throws Exception {
		ExamServiceImpl.getInstance().register(userName, password, name, phone, email);
	}

	@Override
	public UserInfo login(String userName, String password) throws Exception {
		return ExamServiceImpl.getInstance().login(userName, password);
	}

	@Override
	public UserInfo logonAs(int authCenterId, String authKey, String userName, String userSex, String userArea, String userCareer, String userPortrait)
			throws Exception {
		return ExamServiceImpl.getInstance().logonAs(authCenterId, authKey, userName, userSex, userArea, userCareer, userPortrait);
	}

	@Override
	public void changePassword(String oldpwd, String newpwd) throws Exception {
		ExamServiceImpl.getInstance().changePassword(oldpwd, newpwd);
	}

	@Override
	public void logout() throws Exception {
		ExamServiceImpl.getInstance().logout();
	}

	@Override
	public List<String> listQuestionBankNames() {
		try {
			// Each call replaces the cache, so a following updateQuestionBank sees the newest
			// list; if the fetch fails, the previous cache is kept and null is returned.
			questionBanks = ExamServiceImpl.getInstance().listQuestionBanks();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (QuestionBank qb : questionBanks) {
			result.add(qb.getQuestionBankName());
		}
		return result;
	}

	@Override
	public int updateQuestionBank(String questionBankName, QuestionBankUpdateStat stat) {
		// Stays 0 unless the bank is not found; codes 1 and 3 are returned early from the catch
		// blocks.
		int result = 0;

		QuestionBank questionBank = null;
		if (questionBanks == null) {
			try {
				questionBanks = ExamServiceImpl.getInstance().listQuestionBanks();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				return 1;
			}
		}

		// Name matching is exact and case-sensitive, and the first match is used.
		for (QuestionBank qb : questionBanks) {
			if (qb.getQuestionBankName().equals(questionBankName)) {
				questionBank = qb;
				break;
			}
		}

		if (questionBank == null) {
			result = 2;
		} else {
			// question counts indexed by [type][degree of difficulty]
			final int[][] questionCounts = new int[5][3];
			// Counts start at zero and are filled while questions are downloaded below; when no
			// download is needed, the bank record is not saved.
			questionBank.setQuestionCounts(questionCounts);

			boolean update = false;
			boolean needToGetQuestions = false;
			List<String> questionIds = null;
			// A null date means the bank was never imported locally, so all its questions are
			// fetched and update stays false, which means nothing is pruned.
			Date lastImportDate = dbm.queryQuestionBankDate(questionBankName);
			if (lastImportDate == null) {
				needToGetQuestions = true;
			} else {
				questionIds = dbm.queryQuestionIds(questionBankName);
				int questionCount = questionBank.getTotalQuestionCount();
				// Questions are refetched when the server import date is later than the local one
				// or when the counts differ; for example, 120 local ids against a server total of
				// 118 sets update so that the missing ones can be pruned.
				if (lastImportDate.before(questionBank.getImportDate()) || (questionIds.size() != questionCount)) {
					needToGetQuestions = true;
					update = true;
				}
			}
			if (needToGetQuestions) {
				// Holds the ids seen on the server during this run; it is filled only when update
				// is true.
				Set<String> questionIdSet = new HashSet<String>();
				// Types 0 to 4 match the first dimension of questionCounts. Each difficulty must be 0,
				// 1 or 2 to fit the second dimension.
				for (int type = 0; type < 5; type++) {
					List<Question> questions;
					try {
						questions = ExamServiceImpl.getInstance().listQuestions(questionBankName, type, null);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
						// Stops at the first type that fails; questions of earlier types stay
						// saved, but the bank record is not written.
						return 3;
					}
					for (Question q : questions) {
						dbm.saveQuestion(questionBankName, type, q, stat);
						if (update) {
							questionIdSet.add(q.getQuestionId());
						}
						// The difficulty value is used directly as the column index.
						questionCounts[type][q.getDegreeOfDifficulty()]++;
					}
				}
				if (update) {
					// Each local id missing from this download is removed and counted as deleted
					// in stat.
					for (String qid: questionIds) {
						if (!questionIdSet.contains(qid)) {
							dbm.removeQuestion(qid);
							Log.w(TAG, String.format("试题  %s 已被删除", qid));
							stat.incDeletedCount();
						}
					}
				}
				// Runs only after all five types have downloaded successfully.
				dbm.saveQuestionBank(questionBankName, questionBank);
			}
		}

		return result;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public long saveActionLog(Date date, String action, String params) {
		return dbm.saveActionLog(date, action, params);
	}

	@Override
	public List<ActionLog> queryActionLogsToUpload(int maxCount) {
		return dbm.queryActionLogsToUpload(maxCount);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void uploadActionLog(long id, Date date, String action, String params) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
		ExamServiceImpl.getInstance().saveActionLog(sdf.format(date), action, params);
		// If the server call above throws, this line does not run and the log is not marked as
		// uploaded.
		dbm.setActionLogUploaded(id);
	}

	@Override
	public String requestResetPwd(String username) throws Exception {
		return ExamServiceImpl.getInstance().requestResetPwd(username);
	}

	@Override
	public void resetPwd(String username, String verifyCode, String newPassword) throws Exception {
		ExamServiceImpl.getInstance().resetPwd(username, verifyCode, newPassword);
	}

	@Override
	public String uploadFile(File file, String param) throws Exception {
		return ExamServiceImpl.getInstance().uploadFile(file, param);
	}

	@Override
	public void updateInfo(String updateField, String newValue) throws Exception {
		ExamServiceImpl.getInstance().updateInfo(updateField, newValue);
	}

	@Override
	public void submitFeedback(String feedback) throws Exception {
		ExamServiceImpl.getInstance().submitFeedback(feedback);
	}

	@Override
	public void saveDiskCacheInfo(String remoteUrl, String localPath, String identifier, String fileType, long fileSize) throws Exception {
		// The current time is stored as the date of the cache entry.
		dbm.saveDiskCacheInfo(new Date(), remoteUrl, localPath, identifier, fileType, fileSize);
	}

	@Override
	public DiskCacheInfo findDiskCacheInfo(String identifier) throws Exception {
		return dbm.findDiskCacheInfo(identifier);
	}

	@Override
	public void removeDiskCacheInfo(String identifier) throws Exception {
		dbm.removeDiskCacheInfo(identifier);
	}
}
