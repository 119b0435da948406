/*
 * Holds the three Retrofit service proxies in static fields, all built by initWebServices from one
 * RestAdapter with one OkHttp client and logging turned off. The getters return null until
 * initWebServices has run, and callers check for that. Calling it again replaces all three proxies
 * with ones bound to the new base URL.
 */
package com.calvanix.koala.iexam.rest;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class WebServiceManager
{
    private static UserWebService userWebService = null;

    private static QuestionWebService questionWebService = null;

    private static ExaminationWebService examinationWebService = null;

    public static void initWebServices(String baseUrl) {
        RestAdapter restAdapter = new RestAdapter.Builder()
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setClient(new OkClient(new OkHttpClient()))
            .setEndpoint(baseUrl)
            .build();

        // The three proxies share the adapter, so they always use the same endpoint and HTTP
        // client.
        userWebService = restAdapter.create(UserWebService.class);
        questionWebService = restAdapter.create(QuestionWebService.class);
        examinationWebService = restAdapter.create(ExaminationWebService.class);
    }

    public static UserWebService getUserWebService() {
        return userWebService;
    }

    public static QuestionWebService getQuestionWebService() {
        return questionWebService;
    }

    public static ExaminationWebService getExaminationWebService() {
        return examinationWebService;
    }
}
