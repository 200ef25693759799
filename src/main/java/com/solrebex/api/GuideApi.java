/*
 * Builds guide requests against a single guide URL, where the parameter key that is sent decides
 * which guides the inherited get helper asks for.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class GuideApi extends StayApiBase
{

	public static void getGuide(String guideId, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("id", guideId);
		get(context, STAY_API_GUIDE_URL, params, responseHandler);
	}

	/**
	 * Sends only the hotlist key and no id, which is what separates it from getGuide.
	 */
	public static void getHotListGuides(Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("hotlist", "");
		get(context, STAY_API_GUIDE_URL, params, responseHandler);

	}
}
