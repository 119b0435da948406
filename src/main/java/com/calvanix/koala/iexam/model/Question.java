/*
 * Holds one question-bank item, with its stem, reference answer and metadata such as difficulty,
 * tags and author, and parses a list of them from CSV text. readFromCsvString takes the header row
 * as property names, checks and converts each later row through thirteen positional cell
 * processors, and fills a new bean through the no-argument constructor and the setters, keeping
 * row order. The favorite flag is not among the parsed columns, so a parsed bean keeps it false;
 * it changes only through setFavorite.
 */
package com.calvanix.koala.iexam.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.io.ICsvBeanReader;
import org.supercsv.prefs.CsvPreference;

/**
 * 考试题
 */
public class Question {
    // 试题内容相关
    /** 题目编号 */
    private String questionId;
    /** 试题内容 */
    private String questionStem;
    /** 题目附件下载地址列表（以管道符分割地址的方式保存） */
    private String questionAttachmentUrls;
    /** 备选答案 */
    private String answerOptions;
    /** 是否客观题 */
    private boolean objective;

    // 参考答案
    /** 答案名称 */
    private String answer;
    /** 答案页附件地址列表（以管道符分割地址的方式保存） */
    private String answerAttachmentUrls;

    // 其他信息
    /** 难度 */
    private int degreeOfDifficulty;
    /** 知识点 */
    private String knowledgePoints;
    /** 标签 */
    private String tags;
    /** 建议解题时间 */
    private int proposedAnswerTime;
    /** 出题时间 */
    private Date authorDate;
    /** 出题人 */
    private String author;
    /** 是否收藏 */
    private boolean favorite;
    
    /** 从CSV字符串中读取试题数据 */
    public static List<Question> readFromCsvString(String csvString) throws IOException {
        // Processors apply by column position, so the file must keep this order with thirteen
        // cells per row. objective accepts only "1" for true and "0" for false; any other text, or
        // an empty cell, makes the row fail. authorDate needs the slash-separated pattern with
        // seconds, a different format from the Examination times. degreeOfDifficulty and
        // proposedAnswerTime must parse as integers, since their fields are int.
        final CellProcessor[] processors = new CellProcessor[] { 
                new NotNull(),          // questionId
                new NotNull(),          // questionStem
                new Optional(),         // questionAttachmentUrls
                new Optional(),         // answerOptions
                new NotNull(new ParseBool("1", "0")),      // objective
                new Optional(),         // answer
                new Optional(),         // answerAttachmentUrls
                new NotNull(new ParseInt()),   // degreeOfDifficulty
                new Optional(),         // knowledgePoints
                new Optional(),         // tags
                new NotNull(new ParseInt()),   // proposedAnswerTime
                new NotNull(new ParseDate("yyyy/MM/dd HH:mm:ss")),         // authorDate
                new NotNull(),          // author
        };
        ICsvBeanReader beanReader = new CsvBeanReader(new StringReader(csvString), CsvPreference.STANDARD_PREFERENCE);

        // Consumes the first line as the header; its names must match property names such as
        // questionStem and objective, which pick the setter for each column.
        final String[] header = beanReader.getHeader(true);
        List<Question> result = new ArrayList<Question>();
        Question data;
        // read gives null at end of input, ending the loop; a string with only the header line
        // yields an empty list.
        do {
            data = beanReader.read(Question.class, header, processors);
            if (null != data) {
                result.add(data);
            }
        } while (null != data);
        beanReader.close();
        return result;
    }
    
    public String getQuestionId() {
        return questionId;
    }

    /**
     * CsvBeanReader depends on this constructor to create each bean before it calls the setters.
     */
    public Question() {
        super();
    }
    
    /**
     * Takes the fields the CSV reader requires; the optional text fields stay null and favorite
     * stays false.
     */
    public Question(String questionId, String questionStem, boolean objective,
            int degreeOfDifficulty, int proposedAnswerTime, Date authorDate,
            String author) {
        super();
        this.questionId = questionId;
        this.questionStem = questionStem;
        this.objective = objective;
        this.degreeOfDifficulty = degreeOfDifficulty;
        this.proposedAnswerTime = proposedAnswerTime;
        this.authorDate = authorDate;
        this.author = author;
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

    /**
     * For a parsed bean this reflects the CSV cell, true for "1" and false for "0".
     */
    public boolean isObjective() {
        return objective;
    }

    public void setObjective(boolean objective) {
        this.objective = objective;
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

    public int getDegreeOfDifficulty() {
        return degreeOfDifficulty;
    }

    public void setDegreeOfDifficulty(int degreeOfDifficulty) {
        this.degreeOfDifficulty = degreeOfDifficulty;
    }

    public String getKnowledgePoints() {
        return knowledgePoints;
    }

    public void setKnowledgePoints(String knowledgePoints) {
        this.knowledgePoints = knowledgePoints;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public int getProposedAnswerTime() {
        return proposedAnswerTime;
    }

    public void setProposedAnswerTime(int proposedAnswerTime) {
        this.proposedAnswerTime = proposedAnswerTime;
    }

    public Date getAuthorDate() {
        return authorDate;
    }

    public void setAuthorDate(Date authorDate) {
        this.authorDate = authorDate;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * False unless setFavorite was called, since parsing never sets it.
     */
    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
