package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Calls on the user resource: the current user, e-mail validation, device registration, sign-up and
 * the password reset link.
 */
public class UserApi extends StayApiBase
{
	public static void getCurrentUser(Context context, AsyncHttpResponseHandler responseHandler)
	{
		get(context, STAY_API_USER_URL, null, responseHandler);
	}

	/**
	 * Asks the server whether the e-mail may be used for a new account. The answer is one map, empty when
	 * it may, else holding the messages under "Email".
	 */
	public static void validateUserFields(Context context, String email, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "Validate");
		params.put("Email", email);
		post(context, STAY_API_USER_URL, params, responseHandler);
	}

	public static void registerDevice(Context context, String registrationId, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "AddDevice");
		params.put("DeviceType", "android");
		params.put("DeviceID", registrationId);
		post(context, STAY_API_USER_URL, params, responseHandler);
	}

	/**
	 * Creates an account and starts its session.
	 * 
	 * @param autoAddVenueID
	 *            may be null
	 */
	public static void createUser(String firstName, String lastName, String email, String password, String autoAddVenueID,
			Context context, LoginResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "Create");
		params.put("FirstName", firstName);
		params.put("LastName", lastName);
		params.put("Email", email);
		params.put("Password", password);
		if (autoAddVenueID != null)
		{
			params.put("VenueID", autoAddVenueID);
		}
		post(context, STAY_API_USER_URL, params, responseHandler);
	}

	public static void sendResetPasswordLink(String email, Context context, LoginResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "ResetPassword");
		params.put("Email", email);
		post(context, STAY_API_USER_URL, params, responseHandler);
	}
}
