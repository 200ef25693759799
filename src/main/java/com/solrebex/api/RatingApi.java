/*
 * Requests ratings for a place through the inherited get helper, sending the place id as ObjectID
 * and the source as UserType.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RatingApi extends StayApiBase
{
	public static void getRatingsForPlace(String placeId, String source, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("ObjectID", placeId);
		params.put("UserType", source);
		get(context, STAY_API_RATING_URL, params, responseHandler);
	}
}
