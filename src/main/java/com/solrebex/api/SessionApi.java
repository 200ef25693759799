package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.content.UserConnectionsResponseHandler;

import org.apache.http.cookie.Cookie;

public class SessionApi extends StayApiBase
{
	private static final String TAG = "SessionApi";

	/**
	 * Verifies if a user is logged in
	 * 
	 * @param context
	 * @return true if a login cookie is stored
	 */
	public static boolean isLoggedIn(Context context)
	{
		// Logged in means a cookie named stay whose domain plus path equals STAY_COOKIE_JAR.
		PersistentCookieStore persistentCookieStore = new PersistentCookieStore(context);
		for (Cookie cookie : persistentCookieStore.getCookies())
		{
			String cookieJar = cookie.getDomain() + cookie.getPath();
			if (cookieJar.equals(STAY_COOKIE_JAR))
			{
				if (cookie.getName().equals("stay"))
				{
					return true;
				}
			}
		}
		Utils.d(TAG, "No login cookie");
		return false;
	}

	public static String getLoginHash(Context context)
	{
		PersistentCookieStore persistentCookieStore = new PersistentCookieStore(context);
		for (Cookie cookie : persistentCookieStore.getCookies())
		{
			String cookieJar = cookie.getDomain() + cookie.getPath();
			if (cookieJar.equals(STAY_COOKIE_JAR))
			{
				if (cookie.getName().equals("stay"))
				{
					// Returns only the first 10 characters of the cookie value. substring throws
					// if the value is shorter than 10.
					return cookie.getValue().substring(0, 10);
				}
			}
		}
		// An empty string means no login cookie was found.
		return "";
	}

	/**
	 * Logout from the server and clear all stored cookies so we can start a fresh login
	 * 
	 * @param context
	 */
	public static void logout(Context context)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "Logout");
		// The server's reply only matters for logging, and a failure is just logged.
		post(context, STAY_API_SESSION_URL, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String body)
			{
			}

			@Override
			public void onFailure(Throwable error)
			{
				Utils.w(TAG, "Error in logging out for url: " + STAY_API_SESSION_URL, error);
			}
		});
		// Cookies are cleared right after the logout post is queued, not when it completes. The
		// local session therefore ends whatever the server answers.
		PersistentCookieStore persistentCookieStore = new PersistentCookieStore(context);

		persistentCookieStore.clear();
	}

	/**
	 * Login with email and password. The result is delivered to the response handler.
	 * 
	 * @param email
	 * @param password
	 * @param context
	 * @param responseHandler
	 */
	public static void loginWithEmail(String email, String password, Context context, LoginResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Login", email);
		params.put("Password", password);
		login(params, context, responseHandler);
	}

	/**
	 * Login with a Facebook access token. The result is delivered to the response handler.
	 * 
	 * @param facebookAccessToken
	 * @param facebookAppId
	 *            may be null
	 * @param context
	 * @param responseHandler
	 */

	public static void loginWithFacebookAccessToken(String facebookAccessToken, String facebookAppId, Context context,
			LoginResponseHandler responseHandler)
	{
		// The token key is lowercase with underscores, unlike the other session keys.
		RequestParams params = new RequestParams();
		params.put("facebook_access_token", facebookAccessToken);
		if (facebookAppId != null)
		{
			params.put("FacebookAppID", facebookAppId);
		}
		login(params, context, responseHandler);

	}

	/**
	 * Sends the login request with the given params. The result is delivered to the response handler.
	 * 
	 * @param params
	 * @param context
	 * @param responseHandler
	 */
	private static void login(RequestParams params, Context context, LoginResponseHandler responseHandler)
	{
		// Action is set here so both login paths share it, overwriting any Action already in
		// params.
		params.put("Action", "Login");

		// add the received referral params to the login request
		if (ContentManager.getInstance().hasReffPidReceived())
		{
			params.put("Ref", ContentManager.getInstance().getReffPidReceived());
		}
		if (ContentManager.getInstance().hasReffCampaignReceived())
		{
			params.put("Campaign", ContentManager.getInstance().getReffcampaignReceived());
		}

		// Login posts to the same session URL that logout uses, told apart by Action.
		post(context, STAY_API_SESSION_URL, params, responseHandler);
	}

	/**
	 * Get list of connected services and ids
	 * 
	 * @param context
	 * @param userConnectionsResponseHandler
	 */
	public static void getUserConnections(Context context, UserConnectionsResponseHandler userConnectionsResponseHandler)
	{
		RequestParams params = new RequestParams();
		// connections has an empty value, so the key alone marks the request.
		params.put("connections", "");
		get(context, StayApiBase.STAY_API_SESSION_URL, params, userConnectionsResponseHandler);

	}

}
