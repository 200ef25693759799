/*
 * Turns the result of a login-related request into a local broadcast. The action given to the
 * constructor picks which success or failure intent is sent, and the status code and message
 * travel as extras. A success broadcasts at once from the body. A failure first parses the error
 * content asynchronously to pull out a Message field, and it broadcasts only when that parsing
 * completes. Status and message are kept in fields so the parser callback can read them.
 */
package com.solrebex.api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solrebex.content.ContentManager;
import com.solrebex.models.Parser;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class LoginResponseHandler extends AsyncHttpResponseHandler
{
	public enum Action
	{
		LOGIN_WITH_STAY, LOGIN_WITH_FACEBOOK, CREATE_STAY_ACCOUNT, SEND_RESET_PASSWORD_LINK
	}

	/**
	 * Held weakly so the handler does not keep the context alive; once the reference is cleared,
	 * broadcast sends nothing.
	 */
	private final WeakReference<? extends Context> mContext;
	/** Whether logging in with a Stay account or a FB token, creating an account or sending a reset password link */
	private final Action mLoginType;
	private int mHttpStatusCode;
	private String mMessage;

	/**
	 * Extra keys that broadcast puts on each intent; receivers register for the action strings
	 * below.
	 */
	public final static String LOGIN_HTTP_STATUS_CODE = "com.solrebex.api.LOGIN_HTTP_STATUS_CODE";
	public final static String LOGIN_MESSAGE = "com.solrebex.api.LOGIN_MESSAGE";

	public final static String LOGIN_WITH_STAY_SUCCESS = "com.solrebex.api.LOGIN_WITH_STAY_SUCCESS";
	public final static String LOGIN_WITH_STAY_FAILURE = "com.solrebex.api.LOGIN_WITH_STAY_FAILURE";

	public final static String LOGIN_WITH_FACEBOOK_SUCCESS = "com.solrebex.api.LOGIN_WITH_FACEBOOK_SUCCESS";
	public final static String LOGIN_WITH_FACEBOOK_FAILURE = "com.solrebex.api.LOGIN_WITH_FACEBOOK_FAILURE";

	public final static String LOGIN_CREATE_STAY_ACCOUNT_SUCCESS = "com.solrebex.api.LOGIN_CREATE_STAY_ACCOUNT_SUCCESS";
	public final static String LOGIN_CREATE_STAY_ACCOUNT_FAILURE = "com.solrebex.api.LOGIN_CREATE_STAY_ACCOUNT_FAILURE";

	public final static String LOGIN_SEND_RESET_PASSWORD_LINK_SUCCESS = "com.solrebex.api.LOGIN_SEND_RESET_PASSWORD_LINK_SUCCESS";
	public final static String LOGIN_SEND_RESET_PASSWORD_LINK_FAILURE = "com.solrebex.api.LOGIN_SEND_RESET_PASSWORD_LINK_FAILURE";

	/**
	 * The action is fixed for each handler, so one instance serves one kind of request.
	 */
	public LoginResponseHandler(WeakReference<? extends Context> context, Action loginType)
	{
		super();
		mContext = context;
		mLoginType = loginType;
	}

	@Override
	public void onSuccess(int statusCode, String body)
	{
		mHttpStatusCode = statusCode;
		// A null body becomes an empty message, so receivers never get a null extra.
		mMessage = body == null ? "" : body;
		switch (mLoginType)
		{
			case LOGIN_WITH_STAY:
			{
				broadcast(LOGIN_WITH_STAY_SUCCESS, mHttpStatusCode, mMessage);
				break;
			}
			case LOGIN_WITH_FACEBOOK:
			{
				// Facebook login and account creation also store the current launch count as the
				// first-login launch count; the other two actions do not.
				ContentManager.getInstance().setFirstLoginLaunchCount(ContentManager.getInstance().getLaunchCount());
				broadcast(LOGIN_WITH_FACEBOOK_SUCCESS, mHttpStatusCode, mMessage);
				break;
			}
			case CREATE_STAY_ACCOUNT:
			{
				ContentManager.getInstance().setFirstLoginLaunchCount(ContentManager.getInstance().getLaunchCount());
				broadcast(LOGIN_CREATE_STAY_ACCOUNT_SUCCESS, mHttpStatusCode, mMessage);
				break;
			}
			case SEND_RESET_PASSWORD_LINK:
			{
				broadcast(LOGIN_SEND_RESET_PASSWORD_LINK_SUCCESS, mHttpStatusCode, mMessage);
				break;
			}
		}
	}

	@Override
	public void onFailure(Throwable error, String content)
	{
		// Only an HttpResponseException carries a real status; any other error, including null, is
		// reported as 401 Unauthorized.
		if (error != null && (error instanceof HttpResponseException))
		{
			mHttpStatusCode = ((HttpResponseException) error).getStatusCode();
		}
		else
		{
			mHttpStatusCode = HttpStatus.SC_UNAUTHORIZED;
		}
		// This default message is kept if the error content yields no map with a Message entry.
		mMessage = "Unknown error";
		Parser httpResponseAsync = new Parser(new Parser.StructureHandler()
		{

			@Override
			@SuppressWarnings("unchecked")
			public Object onMapComplete(Stack<Parser.State> series, Map<String, Object> map)
			{
				// Each parsed map that has a Message overwrites the field, so the last such map to
				// complete wins.
				Object msg = map.get("Message");
				if (msg != null)
				{
					mMessage = msg.toString();
				}
				return map;
			}

			// The failure broadcast is sent here, after parsing, rather than directly in
			// onFailure.
			@Override
			public void onParsingComplete(Object result)
			{

				switch (mLoginType)
				{
					case LOGIN_WITH_STAY:
					{
						broadcast(LOGIN_WITH_STAY_FAILURE, mHttpStatusCode, mMessage);
						break;
					}
					case LOGIN_WITH_FACEBOOK:
					{
						broadcast(LOGIN_WITH_FACEBOOK_FAILURE, mHttpStatusCode, mMessage);
						break;
					}
					case CREATE_STAY_ACCOUNT:
					{
						broadcast(LOGIN_CREATE_STAY_ACCOUNT_FAILURE, mHttpStatusCode, mMessage);
						break;
					}
					case SEND_RESET_PASSWORD_LINK:
					{
						broadcast(LOGIN_SEND_RESET_PASSWORD_LINK_FAILURE, mHttpStatusCode, mMessage);
						break;
					}
				}
			}

		});
		try
		{
			httpResponseAsync.execute(content);
		}
		catch (RejectedExecutionException e)
		{
			// parsing task could not be scheduled; no broadcast is sent
		}
	}

	/**
	 * Broadcast the login result intent for further processing by other receivers.
	 * 
	 * @param action
	 * @param statusCode
	 * @param message
	 */
	private void broadcast(String action, int statusCode, String message)
	{
		Context context = mContext.get();
		if (context == null)
		{
			return;
		}
		LocalBroadcastManager lcbManager = LocalBroadcastManager.getInstance(context);

		if (lcbManager != null)
		{
			Intent intent = new Intent(action);
			intent.putExtra(LOGIN_HTTP_STATUS_CODE, statusCode);
			intent.putExtra(LOGIN_MESSAGE, message);
			lcbManager.sendBroadcast(intent);
		}

	}
}
