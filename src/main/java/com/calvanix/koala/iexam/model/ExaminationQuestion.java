/*
 * Holds one exam question together with its reference answer, the candidate's response and score,
 * and parses a list of them from CSV text. readFromCsvString reads the header row as property
 * names, then converts each row through ten positional cell processors and fills a bean via the
 * no-argument constructor and setters. Only the id, stem, type and maximum score are required; the
 * other text cells and the score may be empty and end up null.
 */
package com.calvanix.koala.iexam.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.io.ICsvBeanReader;
import org.supercsv.prefs.CsvPreference;

/**
 * 考试试题信息
 */
public class ExaminationQuestion {
    // 试题内容相关
    /** 题目编号 */
    private String questionId;
    /** 试题内容 */
    private String questionStem;
    /** 题目附件下载地址列表 */
    private String questionAttachmentUrls;
    /** 备选答案 */
    private String answerOptions;
    /** 试题类型 */
    private int questionType;

    // 参考答案
    /** 答案名称 */
    private String answer;
    /** 答案页附件地址列表（以管道符分割地址的方式保存） */
    private String answerAttachmentUrls;
    /** 题目分值 */
    private int maxScore;

    // 考生作答相关
    /** 考生作答 */
    private String response;
    /** 考生得分 */
    private Integer score;

    /** 从CSV字符串中读取考试试题数据 */
    public static List<ExaminationQuestion> readFromCsvString(String csvString) throws IOException {
        // Processors line up with columns by position, so the CSV must keep this column order and
        // ten cells per row. questionType and maxScore must be present integers for their int
        // fields, while score uses Optional with ParseInt so an empty score cell becomes null in
        // the Integer field instead of failing the row.
        final CellProcessor[] processors = new CellProcessor[] { 
                new NotNull(),          // questionId
                new NotNull(),          // questionStem
                new Optional(),         // questionAttachmentUrls
                new Optional(),         // answerOptions
                new NotNull(new ParseInt()),   // questionType
                new Optional(),         // answer
                new Optional(),         // answerAttachmentUrls
                new NotNull(new ParseInt()),   // maxScore
                new Optional(),         // response
                new Optional(new ParseInt()),  // score
        };
        ICsvBeanReader beanReader = new CsvBeanReader(new StringReader(csvString), CsvPreference.STANDARD_PREFERENCE);

        // The first line is consumed as the header; its names must equal property names such as
        // questionId so each column reaches the matching setter.
        final String[] header = beanReader.getHeader(true);
        List<ExaminationQuestion> result = new ArrayList<ExaminationQuestion>();
        ExaminationQuestion data;
        // Each call yields one filled bean, or null at the end of input; the loop stops on that
        // null, so a header-only string gives an empty list.
        do {
            data = beanReader.read(ExaminationQuestion.class, header, processors);
            if (null != data) {
                result.add(data);
            }
        } while (null != data);
        beanReader.close();
        return result;
    }
    
    /**
     * CsvBeanReader creates each bean with this constructor before applying the setters.
     */
    public ExaminationQuestion() {
        super();
    }
    
    /**
     * Sets the required fields plus score, which may be null; attachment URLs, options, answer,
     * answerAttachmentUrls and response stay null.
     */
    public ExaminationQuestion(String questionId, String questionStem,
            int questionType, int maxScore, Integer score) {
        super();
        this.questionId = questionId;
        this.questionStem = questionStem;
        this.questionType = questionType;
        this.maxScore = maxScore;
        this.score = score;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionStem() {
        return questionStem;
    }

    public void setQuestionStem(String questionStem) {
        this.questionStem = questionStem;
    }

    public String getQuestionAttachmentUrls() {
        return questionAttachmentUrls;
    }

    public void setQuestionAttachmentUrls(String questionAttachmentUrls) {
        this.questionAttachmentUrls = questionAttachmentUrls;
    }

    public String getAnswerOptions() {
        return answerOptions;
    }

    public void setAnswerOptions(String answerOptions) {
        this.answerOptions = answerOptions;
    }

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswerAttachmentUrls() {
        return answerAttachmentUrls;
    }

    public void setAnswerAttachmentUrls(String answerAttachmentUrls) {
        this.answerAttachmentUrls = answerAttachmentUrls;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Null when the score cell was empty or never set, unlike maxScore, which is an int.
     */
    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }
}
