/*
 * Declares the operations the exam client offers: account handling, question bank browsing,
 * examination papers and answers, and file upload. Every method reports failure by throwing and
 * returns parsed model objects rather than raw server replies. No method takes an access token, so
 * the session is kept by the implementation, which login or logonAs opens and logout closes.
 */
package com.calvanix.koala.iexam.service;

import com.calvanix.koala.iexam.model.Examination;
import com.calvanix.koala.iexam.model.ExaminationQuestion;
import com.calvanix.koala.iexam.model.Question;
import com.calvanix.koala.iexam.model.QuestionBank;
import com.calvanix.koala.iexam.model.UserInfo;

import java.io.File;
import java.util.List;

public interface ExamService
{
    /* User management related services */
    public void register(String username, String password, String realname, String telephone, String mail) throws Exception;
    /**
     * In ExamServiceImpl this stores the returned access token, so it must succeed before any call
     * that needs a session.
     */
    public UserInfo login(String username, String password) throws Exception;
    /**
     * An alternative to login for external accounts; it also opens a session but keeps no
     * password.
     */
    public UserInfo logonAs(int type, String openid, String nickname, String gender, String district, String occupation, String portrait) throws Exception;
    /**
     * Needs an open session, and the old password is checked by the server.
     */
    public void changePassword(String oldPassword, String newPassword) throws Exception;
    public void logout() throws Exception;
    /**
     * Changes a single named profile field per call.
     */
    public void updateInfo(String fieldName, String fieldValue) throws Exception;
    public void submitFeedback(String feedback) throws Exception;
    /**
     * The time is plain text, in whatever format the caller chooses.
     */
    public void saveActionLog(String time, String action, String details) throws Exception;
    /**
     * Needs no session; the returned string is the extra data of the server's reply.
     */
    public String requestResetPwd(String username) throws Exception;
    /**
     * Needs no session and does not open one.
     */
    public void resetPwd(String username, String verifyCode, String newPassword) throws Exception;

    /* Question bank related services */
    public List<QuestionBank> listQuestionBanks() throws Exception;
    /**
     * Pass null for degreeOfDifficulty to send no difficulty filter.
     */
    public List<Question> listQuestions(String bankName, int questionType, Integer degreeOfDifficulty) throws Exception;

    /* Examination related servies */
    public List<Examination> listExaminations() throws Exception;
    /**
     * Returns the questions of one paper, parsed from the server's CSV text.
     */
    public List<ExaminationQuestion> viewExaminationPaper(String paperId) throws Exception;
    /**
     * Saves one answer to one question of a paper per call.
     */
    public void submitAnswer(String paperId, String questionId, String answer) throws Exception;

    /* Other servies */
    public String uploadFile(File file, String mimeType) throws Exception;
}
