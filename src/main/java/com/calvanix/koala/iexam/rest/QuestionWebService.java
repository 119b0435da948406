/*
 * Declares the blocking Retrofit calls that list question banks and the questions of one bank,
 * filtered by type and difficulty.
 */
package com.calvanix.koala.iexam.rest;

import retrofit.http.GET;
import retrofit.http.Query;

public interface QuestionWebService
{
    @GET("/question/banks")
    public WebServiceResult listQuestionBanks(@Query("token") String accessToken);

    /**
     * Difficulty is a boxed Integer, so a caller can pass null and Retrofit then leaves that query
     * parameter out.
     */
    @GET("/question/contents")
    public WebServiceResult listQuestionContents(@Query("bank") String bankName, @Query("type") int questionType, @Query("difficulty") Integer degreeOfDifficulty, @Query("token") String accessToken);
}
