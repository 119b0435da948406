/*
 * Holds one exam schedule record and builds a list of them from CSV text. readFromCsvString takes
 * the header row as property names, runs each later row through a fixed, positional chain of cell
 * processors that check and convert its thirteen cells, and lets Super CSV fill a new bean through
 * the no-argument constructor and the setters. Beans come back in row order, and a cell that fails
 * a check or a parse stops the read with a Super CSV exception rather than yielding a partial
 * bean.
 */
package com.calvanix.koala.iexam.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.io.ICsvBeanReader;
import org.supercsv.prefs.CsvPreference;

/**
 * 考试
 */
public class Examination {
    /** 考试日程名称 */
    private String scheduleName;
    /** 题库名 */
    private String bankName;
    /** 试卷编号 */
    private String paperId;
    /** 时长（分钟） */
    private int duration;
    /** 总分 */
    private int totalScore;
    /** 题型 */
    private int questionTypes;
    /** 开考时间 */
    private Date openTime;
    /** 考试结束时间（包含答题时间在内） */
    private Date closeTime;
    /** 考试状态 */
    private int examStatus;
    /** 用时（秒） */
    private Integer spentTime;
    /** 阅卷状态 */
    private int markStatus;
    /** 最终得分 */
    private Integer finalScore;
    /** 单选题、多选题、判断题、填空题、问答题各自得分 */
    private String questionTypeScores;
    
    /** 从CSV字符串中读取考试数据 */
    public static List<Examination> readFromCsvString(String csvString) throws IOException {
        // Processors are matched by column position, not by header name, so the CSV columns must
        // appear in this order and each row must have exactly thirteen cells. Required columns use
        // NotNull, which rejects an empty cell; the Optional ones pass an empty cell through as
        // null, which the Integer fields spentTime and finalScore can hold while the int fields
        // cannot. Both times must match the minute-precision, dash-separated pattern shown, or the
        // row fails.
        final CellProcessor[] processors = new CellProcessor[] { 
                new NotNull(),          // scheduleName
                new NotNull(),          // bankName
                new NotNull(),          // paperId
                new NotNull(new ParseInt()),  //duration
                new NotNull(new ParseInt()),  //totalScore
                new NotNull(new ParseInt()),  // questionTypes
                new NotNull(new ParseDate("yyyy-MM-dd HH:mm")), //openTime
                new NotNull(new ParseDate("yyyy-MM-dd HH:mm")), //closeTime
                new NotNull(new ParseInt()),  //examStatus
                new Optional(new ParseInt()), //spentTime
                new NotNull(new ParseInt()),  //markStatus
                new Optional(new ParseInt()), //finalScore
                new Optional(), // questionTypeScores
        };
        ICsvBeanReader beanReader = new CsvBeanReader(new StringReader(csvString), CsvPreference.STANDARD_PREFERENCE);

        // Passing true consumes the first line as the header; its names must match this class's
        // property names such as scheduleName, since each name picks the setter for its column.
        final String[] header = beanReader.getHeader(true);
        List<Examination> result = new ArrayList<Examination>();
        Examination data;
        // read returns null once no rows remain, which ends the loop; a string holding only the
        // header line yields an empty list.
        do {
            data = beanReader.read(Examination.class, header, processors);
            if (null != data) {
                result.add(data);
            }
        } while (null != data);
        beanReader.close();
        return result;
    }
    
    /**
     * CsvBeanReader creates each bean with this constructor before it calls the setters.
     */
    public Examination() {
        super();
    }

    /**
     * Sets the ten fields that the CSV reader treats as required; spentTime, finalScore and
     * questionTypeScores stay null until their setters are called.
     */
    public Examination(String scheduleName, String bankName, String paperId,
            int duration, int totalScore, int questionTypes, Date openTime,
            Date closeTime, int examStatus, int markStatus) {
        super();
        this.scheduleName = scheduleName;
        this.bankName = bankName;
        this.paperId = paperId;
        this.duration = duration;
        this.totalScore = totalScore;
        this.questionTypes = questionTypes;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.examStatus = examStatus;
        this.markStatus = markStatus;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getPaperId() {
        return paperId;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getQuestionTypes() {
        return questionTypes;
    }

    public void setQuestionTypes(int questionTypes) {
        this.questionTypes = questionTypes;
    }

    public Date getOpenTime() {
        return openTime;
    }

    public void setOpenTime(Date openTime) {
        this.openTime = openTime;
    }

    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = closeTime;
    }

    public int getExamStatus() {
        return examStatus;
    }

    public void setExamStatus(int examStatus) {
        this.examStatus = examStatus;
    }

    /**
     * Null when the CSV cell was empty or the value was never set.
     */
    public Integer getSpentTime() {
        return spentTime;
    }

    public void setSpentTime(Integer spentTime) {
        this.spentTime = spentTime;
    }

    public int getMarkStatus() {
        return markStatus;
    }

    public void setMarkStatus(int markStatus) {
        this.markStatus = markStatus;
    }

    public Integer getFinalScore() {
        return finalScore;
    }

    public void setFinalScore(Integer finalScore) {
        this.finalScore = finalScore;
    }

    public String getQuestionTypeScores() {
        return questionTypeScores;
    }

    public void setQuestionTypeScores(String questionTypeScores) {
        this.questionTypeScores = questionTypeScores;
    }
}
