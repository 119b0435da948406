/*
 * Declares the blocking Retrofit calls for examination schedules, paper contents and answer
 * saving. Every call sends the access token as a query parameter and gets back a WebServiceResult.
 */
package com.calvanix.koala.iexam.rest;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ExaminationWebService
{
    @GET("/examination/schedules")
    public WebServiceResult listExaminationSchedules(@Query("token") String accessToken);

    @GET("/examination/contents")
    public WebServiceResult listPaperContents(@Query("paperId") String paperId, @Query("token") String accessToken);

    /**
     * The answer text goes in the form-encoded body, while the paper, question and token stay in
     * the query string.
     */
    @FormUrlEncoded
    @POST("/examination/answer")
    public WebServiceResult saveUserAnswer(@Query("paperId") String paperId, @Query("questionId") String questionId, @Query("token") String accessToken, @Field("answer") String answer);
}
