package com.calvanix.koala.iexam.rest;

/**
 * Every call of the iexam service answers this JSON: code 0 means success; message holds the
 * token, the CSV text, the URL or the error; extra holds additional data.
 */
public class WebServiceResult
{
    private int code;
    private String message;
    private String extra;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }
}
