/*
 * Builds invite actions for one invite URL, chosen by the Action field. Creation posts the params
 * directly, while accepting and declining pass the encoded params entity to postWithFacebookToken.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class InviteApi extends StayApiBase
{

	public static void createInvite(String guideId, String userId, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "Create");
		params.put("GuideID", guideId);
		// The id of the user being invited is sent under ToID.
		params.put("ToID", userId);
		post(context, STAY_API_INVITE_URL, params, responseHandler);
	}

	public static void acceptInvite(String inviteId, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "Accept");
		params.put("ID", inviteId);
		postWithFacebookToken(context, STAY_API_INVITE_URL, params.getEntity(), null, responseHandler);
	}

	/**
	 * This overload identifies the invite by code plus guide instead of by invite id, and still
	 * sends the Accept action.
	 */
	public static void acceptInvite(String inviteCode, String guideId, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "Accept");
		params.put("InviteCode", inviteCode);
		params.put("GuideID", guideId);
		postWithFacebookToken(context, STAY_API_INVITE_URL, params.getEntity(), null, responseHandler);
	}

	/**
	 * Mirrors the id-based acceptInvite and differs only in the Decline action.
	 */
	public static void declineInvite(String inviteId, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", "Decline");
		params.put("ID", inviteId);
		postWithFacebookToken(context, STAY_API_INVITE_URL, params.getEntity(), null, responseHandler);
	}
}
