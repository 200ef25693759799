package com.solrebex.api;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrebex.FileUtils;

/**
 * Inline Search service
 */
public class FindApi extends StayApiBase
{
	/**
	 * Kept as a string because it is put straight into RequestParams as the limit of every find
	 * call.
	 */
	static String MAX_RESULTS = "50";

	public enum Type
	{
		/**
		 * toString gives the lowercase name, not the constant name.
		 */
		PLACES("places"), ADDRESSES("addresses"), GUIDES("guides"), TOP("top");
		private final String type;

		private Type(String type)
		{
			this.type = type;
		}

		@Override
		public String toString()
		{
			return type;
		}
	}

	/**
	 * Finds results of the given types matching the keyword, optionally within a city
	 * 
	 * @param keyword
	 * @param city
	 *            may be null
	 * @param types
	 * @param context
	 * @param responseHandler
	 */
	public static void find(String keyword, String city, Type types[], Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("types", FileUtils.join(types, ","));
		// The keyword is HTML-encoded, so characters such as &, < and quotes go out as entities.
		params.put("keyword", TextUtils.htmlEncode(keyword));
		params.put("limit", MAX_RESULTS);
		// The city key is left out entirely when no city is given.
		if (city != null)
		{
			params.put("city", city);
		}
		get(context, STAY_API_FIND_URL, params, responseHandler);
	}

}
