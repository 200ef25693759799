/*
 * Requests categories through the inherited get helper, with no parameters; the caller's handler
 * receives the response.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class CategoryApi extends StayApiBase
{
	public static void getCategories(Context context, AsyncHttpResponseHandler responseHandler)
	{
		get(context, STAY_API_CATEGORY_URL, null, responseHandler);
	}

}
