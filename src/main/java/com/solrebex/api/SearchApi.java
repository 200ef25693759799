package com.solrebex.api;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrebex.FileUtils;

public class SearchApi extends StayApiBase
{

	/**
	 * Keys sent for each source: STAY_AND_GOOGLE sends google, GOOGLE sends onlygoogle, and STAY
	 * sends neither. The key carries an empty value.
	 */
	private static final String STAY_AND_GOOGLE_SOURCE = "google";
	private static final String GOOGLE_SOURCE = "onlygoogle";

	public static enum Sources
	{
		STAY, STAY_AND_GOOGLE, GOOGLE
	}

	public static enum Type
	{
		/**
		 * GUIDE goes out as stay, not guide.
		 */
		CITY("city"), USER("user"), PLACE("place"), GUIDE("stay");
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
	 * Search guides
	 * 
	 * @param keyword
	 *            may be null
	 * @param city
	 *            may be null
	 * @param context
	 * @param asyncHttpResponseHandler
	 */
	public static void getGuides(String keyword, String city, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler)
	{
		RequestParams params = new RequestParams();
		if (city != null)
		{
			params.put("city", city);
		}
		// Guide search always asks for at most 16 results.
		params.put("limit", "16");
		if (keyword != null)
		{
			params.put("keyword", keyword);
		}
		// Type "-1" is used for guide search. getCityAddresses sends "-2" to the same endpoint.
		params.put("type", "-1");
		get(context, STAY_API_SEARCH_URL, params, asyncHttpResponseHandler);
	}

	/**
	 * Search Stay & Google places without radius, limited to 100 results
	 * 
	 * @param keyword
	 * @param city
	 * @param lat
	 * @param lon
	 * @param type
	 *            category id, may be null
	 * @param source
	 * @param context
	 * @param asyncHttpResponseHandler
	 */
	public static void getCityPlaces(String keyword, String city, Double lat, Double lon, String type,
			Sources source, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler)
	{
		// Delegates with radius 0, so no radius key is sent, and with a limit of 100.
		getCityPlaces(keyword, city, lat, lon, 0, type, source, context, asyncHttpResponseHandler, 100);
	}

	/**
	 * Search Stay & Google places
	 * 
	 * @param keyword
	 * @param city
	 * @param lat
	 * @param lon
	 * @param radius
	 *            ignored unless positive
	 * @param type
	 *            category id, may be null
	 * @param source
	 * @param context
	 * @param asyncHttpResponseHandler
	 * @param limit
	 */
	public static void getCityPlaces(String keyword, String city, Double lat, Double lon, int radius, String type,
			Sources source, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler, int limit)
	{
		RequestParams params = new RequestParams();
		// Unlike keyword, lat, lon and type, city is put without a null check.
		params.put("city", city);
		params.put("limit", Integer.toString(limit));
		// v2 is an empty-valued key that is present on every call of this method.
		params.put("v2", "");
		if (keyword != null)
		{
			params.put("keyword", keyword);
		}
		if (lat != null)
		{
			params.put("lat", lat.toString());
		}
		if (lon != null)
		{
			params.put("lon", lon.toString());
		}
		// Zero or negative radius leaves the key out, e.g. the 0 passed by the shorter overload.
		if (radius > 0)
		{
			params.put("radius", Integer.toString(radius));
		}
		if (type != null)
		{
			params.put("type", type);
		}
		// source must not be null, since a switch on a null enum throws NullPointerException.
		switch (source)
		{
			case STAY_AND_GOOGLE:
			{
				params.put(STAY_AND_GOOGLE_SOURCE, "");
				break;
			}
			case GOOGLE:
			{
				params.put(GOOGLE_SOURCE, "");
				break;
			}
			case STAY:
			{
				// This is the default source
			}
		}

		get(context, STAY_API_SEARCH_URL, params, asyncHttpResponseHandler);
	}

	/**
	 * Search global for the given types
	 * 
	 * @param keyword
	 * @param city
	 *            may be null
	 * @param types
	 *            sent as a comma separated list
	 * @param lat
	 * @param lon
	 * @param radius
	 * @param context
	 * @param asyncHttpResponseHandler
	 */
	public static void globalSearch(String keyword, String city, Type types[], Double lat, Double lon, int radius, Context context,
			AsyncHttpResponseHandler asyncHttpResponseHandler)
	{
		RequestParams params = new RequestParams();
		// The types are joined with commas into the object parameter.
		params.put("object", FileUtils.join(types, ","));
		// Here the keyword is HTML-encoded, while getCityPlaces and getGuides send it raw.
		params.put("keyword", TextUtils.htmlEncode(keyword));
		if (city != null)
		{
			params.put("city", city);
		}
		if (lat != null)
		{
			params.put("lat", lat.toString());
		}
		if (lon != null)
		{
			params.put("lon", lon.toString());
		}
		if (radius > 0)
		{
			params.put("radius", Integer.toString(radius));
		}
		get(context, STAY_API_SEARCH_URL, params, asyncHttpResponseHandler);
	}

	/**
	 * Search global for cities and guides
	 * 
	 * @param keyword
	 * @param context
	 * @param asyncHttpResponseHandler
	 */
	public static void globalSearch(String keyword, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler)
	{
		// Searches cities and guides with no city, position or radius, so only object and keyword
		// are sent.
		globalSearch(keyword, null, new Type[] { Type.CITY, Type.GUIDE }, null, null, 0, context, asyncHttpResponseHandler);
	}

	/**
	 * Search for Addresses in a given city
	 * 
	 * @param keyword
	 * @param cid
	 * @param context
	 * @param asyncHttpResponseHandler
	 * @param limit
	 */
	public static void getCityAddresses(String keyword, String cid, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler,
			int limit)
	{
		RequestParams params = new RequestParams();
		params.put("city", cid);
		// Example: a limit of 20 is sent as "20".
		params.put("limit", Integer.toString(limit));
		if (keyword != null)
		{
			params.put("keyword", keyword);
		}
		params.put("type", "-2");
		get(context, STAY_API_SEARCH_URL, params, asyncHttpResponseHandler);
	}

	/**
	 * Find users that match the required string using the suggest service
	 * 
	 * @param keyword
	 *            word/s to look for
	 * @param context
	 * @param asyncHttpResponseHandler
	 */
	public static void getStayUsers(String keyword, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler)
	{
		RequestParams params = new RequestParams();
		// The suggest endpoint uses capitalized keys, unlike the search endpoint.
		params.put("Type", "User");
		if (keyword != null)
		{
			params.put("Keyword", TextUtils.htmlEncode(keyword));
		}
		get(context, STAY_API_SUGGEST_URL, params, asyncHttpResponseHandler);
	}

	/**
	 * Return autocomplete suggestions for a string
	 * 
	 * @param city
	 * @param keyword
	 * @param context
	 * @param asyncHttpResponseHandler
	 */
	public static void getSearchSuggestion(String city, String keyword, Context context, AsyncHttpResponseHandler asyncHttpResponseHandler)
	{
		RequestParams params = new RequestParams();
		// The object list is fixed. Callers only choose city and keyword.
		params.put("Object", "places,tags,areas,categories");
		if (city != null)
		{
			params.put("City", city);
		}

		if (keyword != null)
		{
			params.put("Keyword", TextUtils.htmlEncode(keyword));
		}
		get(context, STAY_API_SUGGEST_URL, params, asyncHttpResponseHandler);
	}

}
