/*
 * Builds city requests against one city URL, differing only in query parameters, and passes them
 * to the inherited get helper.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class CityApi extends StayApiBase
{
	/**
	 * The city argument is sent under the id key, not a city key.
	 */
	public static void getCity(String city, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("id", city);
		get(context, STAY_API_CITY_URL, params, responseHandler);
	}

	public static void getAllCities(Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("limit", "-1");
		get(context, STAY_API_CITY_URL, params, responseHandler);
	}

}
