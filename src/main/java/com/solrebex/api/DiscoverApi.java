/*
 * Requests discover content through the inherited get helper, passing an empty parameter set
 * rather than null.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class DiscoverApi extends StayApiBase
{

	public static void getDiscoverContent(Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		get(context, STAY_API_DISCOVER_URL, params, responseHandler);
	}
}
