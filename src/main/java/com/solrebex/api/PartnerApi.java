/*
 * Requests partners through the inherited get helper, with no parameters; the caller's handler
 * receives the response.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class PartnerApi extends StayApiBase
{
	public static void getPartners(Context context, AsyncHttpResponseHandler responseHandler)
	{
		get(context, STAY_API_PARTNERS_URL, null, responseHandler);
	}

}
