/*
 * Builds place requests against one place URL, where the parameter set decides between a compact
 * city-wide list, a single place and recommended places.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PlaceApi extends StayApiBase
{

	public static void getPlacesCompact(String city, String fields, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("city", city);
		params.put("fields", fields);
		// Sends -1 as the limit, the same value CityApi.getAllCities uses.
		params.put("limit", "-1");
		get(context, STAY_API_PLACE_URL, params, responseHandler);
	}

	public static void getPlace(String city, String placeId, String placeClass, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		// placeClass is sent under the class key alongside the id.
		params.put("class", placeClass);
		params.put("id", placeId);
		// City is optional here and in getRecommendedPlaces, but getPlacesCompact always sends it.
		if (city != null)
		{
			params.put("city", city);
		}
		get(context, STAY_API_PLACE_URL, params, responseHandler);
	}

	public static void getRecommendedPlaces(String city, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		if (city != null)
		{
			params.put("city", city);
		}
		params.put("recommended", "");
		get(context, STAY_API_PLACE_URL, params, responseHandler);
	}
}
