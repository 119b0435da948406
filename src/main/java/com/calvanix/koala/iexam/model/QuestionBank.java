/*
 * Holds one question bank's name, its count of each of five question types, and who imported it
 * and when, and parses a list of such records from CSV text. readFromCsvString treats the header
 * row as property names, checks and converts each row through eight positional cell processors,
 * and fills a bean through the no-argument constructor and setters. getTotalQuestionCount derives
 * the overall size from the five per-type counts. The questionCounts array is not parsed, so it
 * stays null until setQuestionCounts is called.
 */
package com.calvanix.koala.iexam.model;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.io.ICsvBeanReader;
import org.supercsv.prefs.CsvPreference;

/**
 * 考试题库
 */
public class QuestionBank {
    /** 题库名称 */
    private String questionBankName;
    /** 单选题道数 */
    private int singleChoiceQuestionCount;
    /** 多选题道数 */
    private int multilpeChoiceQuestionCount;
    /** 判断题道数 */
    private int judgeQuestionCount;
    /** 填空题道数 */
    private int fillInQuestionCount;
    /** 问答题道数 */
    private int answerQuestionCount;
    /** 创建时间 */
    private Date importDate;
    /** 创建人 */
    private String importer;
    /** 各种题型 */
    private int[][] questionCounts;
    
    /** 从CSV字符串中读取题库数据 */
    public static List<QuestionBank> readFromCsvString(String csvString) throws IOException {
        // Every column is required: the name and importer must be present, the five counts must
        // parse as integers, and importDate must match the slash-separated pattern with seconds,
        // or the read stops with an exception. Matching is by position, so rows need these eight
        // cells in this order.
        final CellProcessor[] processors = new CellProcessor[] { 
                new NotNull(),          // questionBankName
                new NotNull(new ParseInt()), // singleChoiceQuestionCount
                new NotNull(new ParseInt()), // multilpeChoiceQuestionCount
                new NotNull(new ParseInt()), // judgeQuestionCount
                new NotNull(new ParseInt()), // fillInQuestionCount
                new NotNull(new ParseInt()), // answerQuestionCount
                new NotNull(new ParseDate("yyyy/MM/dd HH:mm:ss")), // importDate
                new NotNull(),          // importer
        };
        ICsvBeanReader beanReader = new CsvBeanReader(new StringReader(csvString), CsvPreference.STANDARD_PREFERENCE);

        // The header names must equal property names, including the spelling
        // multilpeChoiceQuestionCount, or that column cannot reach its setter.
        final String[] header = beanReader.getHeader(true);
        List<QuestionBank> result = new ArrayList<QuestionBank>();
        QuestionBank data;
        // Stops when read returns null at end of input; a header-only string gives an empty list.
        do {
            data = beanReader.read(QuestionBank.class, header, processors);
            if (null != data) {
                result.add(data);
            }
        } while (null != data);
        beanReader.close();
        return result;
    }
    
    public QuestionBank() {
        super();
    }

    /**
     * Sets every CSV-backed field; questionCounts is left null.
     */
    public QuestionBank(String questionBankName,
            int singleChoiceQuestionCount, int multilpeChoiceQuestionCount,
            int judgeQuestionCount, int fillInQuestionCount,
            int answerQuestionCount, Date importDate, String importer) {
        super();
        this.questionBankName = questionBankName;
        this.singleChoiceQuestionCount = singleChoiceQuestionCount;
        this.multilpeChoiceQuestionCount = multilpeChoiceQuestionCount;
        this.judgeQuestionCount = judgeQuestionCount;
        this.fillInQuestionCount = fillInQuestionCount;
        this.answerQuestionCount = answerQuestionCount;
        this.importDate = importDate;
        this.importer = importer;
    }

    /**
     * Sums the five type counts; for example 10 single, 5 multiple, 20 judge, 3 fill-in and 2
     * answer questions give 40. This is plain int addition, so a total past Integer.MAX_VALUE
     * would wrap around.
     */
    public int getTotalQuestionCount() {
        return this.singleChoiceQuestionCount + this.multilpeChoiceQuestionCount + this.judgeQuestionCount + this.fillInQuestionCount + this.answerQuestionCount;
    }
    
    public String getQuestionBankName() {
        return questionBankName;
    }

    public void setQuestionBankName(String questionBankName) {
        this.questionBankName = questionBankName;
    }

    public int getSingleChoiceQuestionCount() {
        return singleChoiceQuestionCount;
    }

    public void setSingleChoiceQuestionCount(int singleChoiceQuestionCount) {
        this.singleChoiceQuestionCount = singleChoiceQuestionCount;
    }

    public int getMultilpeChoiceQuestionCount() {
        return multilpeChoiceQuestionCount;
    }

    public void setMultilpeChoiceQuestionCount(int multilpeChoiceQuestionCount) {
        this.multilpeChoiceQuestionCount = multilpeChoiceQuestionCount;
    }

    public int getJudgeQuestionCount() {
        return judgeQuestionCount;
    }

    public void setJudgeQuestionCount(int judgeQuestionCount) {
        this.judgeQuestionCount = judgeQuestionCount;
    }

    public int getFillInQuestionCount() {
        return fillInQuestionCount;
    }

    public void setFillInQuestionCount(int fillInQuestionCount) {
        this.fillInQuestionCount = fillInQuestionCount;
    }

    public int getAnswerQuestionCount() {
        return answerQuestionCount;
    }

    public void setAnswerQuestionCount(int answerQuestionCount) {
        this.answerQuestionCount = answerQuestionCount;
    }

    public Date getImportDate() {
        return importDate;
    }

    public void setImportDate(Date importDate) {
        this.importDate = importDate;
    }

    public String getImporter() {
        return importer;
    }

    public void setImporter(String importer) {
        this.importer = importer;
    }

    /**
     * Returns the stored array itself, so changes made through the returned reference show up in
     * this bean; null unless set.
     */
    public int[][] getQuestionCounts() {
        return questionCounts;
    }

    public void setQuestionCounts(int[][] questionCounts) {
        this.questionCounts = questionCounts;
    }
}
