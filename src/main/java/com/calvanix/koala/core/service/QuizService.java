package com.calvanix.koala.core.service;

import com.calvanix.koala.core.model.QuestionStatItem;
import com.calvanix.koala.core.model.QuizData;
import com.calvanix.koala.core.model.QuizQuestion;

import java.util.Date;
import java.util.List;

/**
 * 测验相关服务接口
 */
public interface QuizService {

	/**
	 * 检测试库中是否有试题
	 * 
	 * @param questionBankName
	 *            试库名称
	 * @return 试库中是否有试题
	 */
	boolean hasAnyQuestion(String questionBankName);

	/**
	 * 获取测验数据
	 * 
	 * @param questionBankName
	 *            试库名称
	 * @return 测验数据列表
	 */
	List<QuizData> getQuizData(String questionBankName);

	/**
	 * 生成单题测验列表
	 * 
	 * @param qbName
	 *            试库名称
	 * @param tag
	 *            标签名称
	 * @param type
	 *            试题类别：0=单选题,4=问答题
	 * @return 生成的测验列表，列表中的试题为ChoiceQuestion或AnswerQuestion类型
	 */
	List<QuizQuestion> generateQuestions(String qbName, String tag, int type);

	/**
	 * 查询试库中已完成的试题
	 * 
	 * @param qbName
	 *            试库名称
	 * @param startTime
	 *            开始时间
	 * @param endTime
	 *            结束时间
	 * @param onlyWrong
	 *            是否只查询错误试题
	 * @param quiz
	 *            是否查询测验试题
	 * @return 试题列表
	 */
	List<QuizQuestion> queryDoneQuestions(String qbName, Date startTime, Date endTime, boolean onlyWrong, boolean quiz);

	/**
	 * 查询试库中被收藏的试题
	 * 
	 * @param qbName
	 *            试库名称
	 * @return 试题列表
	 */
	List<QuizQuestion> queryFavoriteQuestions(String qbName);
	
	/**
	 * 查询最早的试题作答时间
	 * 
	 * @param qbName
	 *            试库名称
	 * @return 最早的试题作答时间
	 */
	Date queryEarliestAnswerQuestionTime(String qbName);

	/**
	 * 统计每日已答题目
	 * <br>
	 * 
	 * @param qbName
	 *            试库名称
	 * @param startTime
	 *            开始时间
	 * @param endTime
	 *            结束时间
	 * @return 每日已作答试题数和正确试题数统计列表。每日的起始时间是00点。
	 */
	List<QuestionStatItem> statDoneQuestions(String qbName, Date startTime, Date endTime);

	/**
	 * 回退试题作答答案
	 * 
	 * @param qid
	 *            试题编号
	 */
	void undoQuestion(String qid);

	/**
	 * 收藏或取消收藏试题
	 * 
	 * @param qid
	 *            试题编号
	 * @param fav
	 *            true=收藏  false=取消收藏
	 */
	void favoriteQuestion(String qid, boolean fav);

	/**
	 * 保存试题作答答案
	 * 
	 * @param qbName
	 *            试库名称
	 * @param questions
	 *            测验中作答的试题列表
	 * @param correctAnswerCount
	 *            回答正确的试题个数
	 */
	void saveAnswer(String qbName, List<QuizQuestion> questions, int correctAnswerCount);

	/**
	 * 更新试库统计数据
	 * 
	 * @param qbName
	 *            试库名称
	 */
	void updateQuizStat(String qbName);
}
