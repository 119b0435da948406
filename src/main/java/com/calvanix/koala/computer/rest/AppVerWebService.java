/*
 * Retrofit interface that POSTs appid and version as form fields to /api/checkVersion and maps the
 * response body to CheckVersionResult.
 */
package com.calvanix.koala.computer.rest;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface AppVerWebService {

	@FormUrlEncoded
	@POST("/api/checkVersion")
	CheckVersionResult checkVersion(@Field("appid") String appid,
			@Field("version") String version);
}
