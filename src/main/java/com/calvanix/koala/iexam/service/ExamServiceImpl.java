/*
 * Implements ExamService as one shared client session over the Retrofit proxies from
 * WebServiceManager. Each method fetches its proxy, throws if initWebServices has not run, and
 * makes one blocking call. A non-zero result code becomes an Exception carrying the server's
 * message. login and logonAs keep the token the server returns in the message field, the session
 * calls send it, and logout clears it. List replies arrive as CSV text in the message and are
 * parsed by each model's readFromCsvString.
 */
package com.calvanix.koala.iexam.service;

import com.calvanix.koala.iexam.model.Examination;
import com.calvanix.koala.iexam.model.ExaminationQuestion;
import com.calvanix.koala.iexam.model.Question;
import com.calvanix.koala.iexam.model.QuestionBank;
import com.calvanix.koala.iexam.model.UserInfo;
import com.calvanix.koala.iexam.rest.ExaminationWebService;
import com.calvanix.koala.iexam.rest.QuestionWebService;
import com.calvanix.koala.iexam.rest.UserWebService;
import com.calvanix.koala.iexam.rest.WebServiceManager;
import com.calvanix.koala.iexam.rest.WebServiceResult;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit.mime.TypedFile;

public class ExamServiceImpl implements ExamService
{
    /**
     * Token from the last successful login or logonAs, or null with no session. Methods that check
     * it throw while it is null, before making any request.
     */
    private String accessToken;
    /**
     * Password of the current password login. changePassword replaces it, and logonAs and logout
     * clear it.
     */
    private String loginPassword;

    /**
     * Created on the first getInstance call, so the token and password are shared by every caller
     * of getInstance.
     */
    private static ExamService instance = null;

    public static ExamService getInstance() {
        if ( instance == null ) {
            instance = new ExamServiceImpl();
        }
        return instance;
    }

    /**
     * Registration opens no session and stores no token, so a login is still needed afterwards.
     */
    public void register(String username, String password, String realname, String telephone, String mail) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        WebServiceResult result = userWebService.register(username, password, realname, telephone, mail);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
    }

    /**
     * On success the reply's message is the access token, and its extra field holds the profile.
     */
    public UserInfo login(String username, String password) throws Exception {
        String[] fields;
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        WebServiceResult result = userWebService.login(username, password);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        // The token is kept before the profile is parsed, so if parsing then throws, the session
        // is already open.
        accessToken = result.getMessage();
        loginPassword = password;
        // The extra data holds one user field per line; "null" stands for a missing value
        fields = result.getExtra().split("\\n");
        // The first five lines become the UserInfo arguments in order, and any later lines are
        // ignored. split drops trailing empty strings, so an extra of "a\nb\nc\nd\n" yields four
        // elements and fields[4] throws ArrayIndexOutOfBoundsException.
        return new UserInfo(
            "null".equals(fields[0]) ? null : fields[0],
            "null".equals(fields[1]) ? null : fields[1],
            "null".equals(fields[2]) ? null : fields[2],
            "null".equals(fields[3]) ? null : fields[3],
            "null".equals(fields[4]) ? null : fields[4]
        );
    }

    /**
     * Unlike login, the profile is built by UserInfo's single-string constructor, and
     * loginPassword is cleared because this session has no password.
     */
    public UserInfo logonAs(int type, String openid, String nickname, String gender, String district, String occupation, String portrait) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        WebServiceResult result = userWebService.logonAs(type, openid, nickname, gender, district, occupation, portrait);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        accessToken = result.getMessage();
        loginPassword = null;
        return new UserInfo(result.getExtra());
    }

    public void changePassword(String oldPassword, String newPassword) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        // With no session this throws an unchecked RuntimeException, not the checked Exception the
        // list methods use.
        if ( accessToken == null ) {
            throw new RuntimeException("Not login yet!");
        }
        WebServiceResult result = userWebService.changePassword(accessToken, oldPassword, newPassword);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        // Updated only after the server accepts the change, so the stored password matches the
        // server's.
        loginPassword = newPassword;
    }

    /**
     * With no session this does nothing and sends no request.
     */
    public void logout() throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        if ( accessToken != null ) {
            WebServiceResult result = userWebService.logout(accessToken);
            if (result.getCode() != 0) {
                throw new Exception(result.getMessage());
            }
            // Cleared only after the server confirms, so a failed logout keeps the session and can
            // be retried.
            accessToken = null;
            loginPassword = null;
        }
    }

    public List<QuestionBank> listQuestionBanks() throws Exception {
        QuestionWebService questionWebService = WebServiceManager.getQuestionWebService();
        if (questionWebService == null)
            throw new Exception("Web service not initialized yet!");
        if ( accessToken == null ) {
            throw new Exception("Not login yet!");
        }
        WebServiceResult result = questionWebService.listQuestionBanks(accessToken);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        // A CSV parse failure is rethrown as a plain Exception carrying only its message, the same
        // shape as server errors; the original stack trace is lost.
        try {
            return QuestionBank.readFromCsvString(result.getMessage());
        } catch (IOException e) {
            throw new Exception(e.getMessage());
        }
    }

    public List<Question> listQuestions(String bankName, int questionType, Integer degreeOfDifficulty) throws Exception {
        QuestionWebService questionWebService = WebServiceManager.getQuestionWebService();
        if (questionWebService == null)
            throw new Exception("Web service not initialized yet!");
        if ( accessToken == null ) {
            throw new Exception("Not login yet!");
        }
        // Type goes as an int query value, and a null difficulty is left out of the URL by
        // Retrofit.
        WebServiceResult result = questionWebService.listQuestionContents(bankName, questionType, degreeOfDifficulty, accessToken);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        try {
            return Question.readFromCsvString(result.getMessage());
        } catch (IOException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Same guard, call and CSV-parse steps as listQuestionBanks, with Examination as the row type.
     */
    public List<Examination> listExaminations() throws Exception {
        ExaminationWebService examinationWebService = WebServiceManager.getExaminationWebService();
        if (examinationWebService == null)
            throw new Exception("Web service not initialized yet!");
        if ( accessToken == null ) {
            throw new Exception("Not login yet!");
        }
        WebServiceResult result = examinationWebService.listExaminationSchedules(accessToken);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        try {
            return Examination.readFromCsvString(result.getMessage());
        } catch (IOException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * paperId is sent exactly as given, and the reply is parsed into ExaminationQuestion rows.
     */
    public List<ExaminationQuestion> viewExaminationPaper(String paperId) throws Exception {
        ExaminationWebService examinationWebService = WebServiceManager.getExaminationWebService();
        if (examinationWebService == null)
            throw new Exception("Web service not initialized yet!");
        if ( accessToken == null ) {
            throw new Exception("Not login yet!");
        }
        WebServiceResult result = examinationWebService.listPaperContents(paperId, accessToken);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        try {
            return ExaminationQuestion.readFromCsvString(result.getMessage());
        } catch (IOException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns nothing, so success shows only as the absence of an exception.
     */
    public void submitAnswer(String paperId, String questionId, String answer) throws Exception {
        ExaminationWebService examinationWebService = WebServiceManager.getExaminationWebService();
        if (examinationWebService == null)
            throw new Exception("Web service not initialized yet!");
        if ( accessToken == null ) {
            throw new Exception("Not login yet!");
        }
        WebServiceResult result = examinationWebService.saveUserAnswer(paperId, questionId, accessToken, answer);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
    }

    public void saveActionLog(String time, String action, String details) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        // As in changePassword, a missing session raises an unchecked RuntimeException here.
        if ( accessToken == null ) {
            throw new RuntimeException("Not login yet!");
        }
        WebServiceResult result = userWebService.saveActionLog(accessToken, time, action, details);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
    }

    /**
     * Needs no session. The reply's extra field is returned to the caller as it stands, and
     * resetPwd does not read it.
     */
    public String requestResetPwd(String username) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        WebServiceResult result = userWebService.requestResetPwd(username);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        return result.getExtra();
    }

    /**
     * Works by username and verification code alone; no token is used or stored.
     */
    public void resetPwd(String username, String verifyCode, String newPassword) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        WebServiceResult result = userWebService.resetPwd(username, verifyCode, newPassword);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
    }

    /**
     * No session check is made here, and accessToken goes into the path as it stands. On success
     * the server's message text is returned.
     */
    public String uploadFile(File file, String mimeType) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        // TypedFile pairs the MIME type with the file, so the multipart part is labelled with that
        // type.
        TypedFile fileToSend = new TypedFile(mimeType, file);
        WebServiceResult result = userWebService.uploadFile(accessToken, fileToSend);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
        return result.getMessage();
    }

    /**
     * No session check is made; the token goes into the path as it stands, and the field name is
     * sent without checking.
     */
    public void updateInfo(String fieldName, String fieldValue) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        WebServiceResult result = userWebService.updateInfo(accessToken, fieldName, fieldValue);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
    }

    /**
     * Like updateInfo, this sends the current token without a session check and returns nothing on
     * success.
     */
    public void submitFeedback(String feedback) throws Exception {
        UserWebService userWebService = WebServiceManager.getUserWebService();
        if (userWebService == null)
            throw new Exception("Web service not initialized yet!");
        WebServiceResult result = userWebService.submitFeedback(accessToken, feedback);
        if (result.getCode() != 0) {
            throw new Exception(result.getMessage());
        }
    }
}
