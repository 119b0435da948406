/*
 * Keeps one shared Retrofit proxy for the version-check API. getAppVerWebService returns null
 * until initWebServices has run, and each later call replaces the proxy with one bound to the new
 * base URL.
 */
package com.calvanix.koala.computer.rest;

import retrofit.RestAdapter;

public class AppVerServiceManager {

	private static AppVerWebService appVerWebService;

	public static void initWebServices(String baseurl) {
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(baseurl).build();
		appVerWebService = restAdapter.create(AppVerWebService.class);
	}

	public static AppVerWebService getAppVerWebService() {
		return appVerWebService;
	}
}
