package com.solrebex;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.solrebex.api.SessionApi;
import com.solrebex.content.ContentManager;

import java.util.Arrays;

/**
 * This class centralizes session managment duties that might need to be
 * performed across app Activities.
 */
public class StaySessionManager {
	/**
	 * Only the "email" read permission is requested when the Facebook login dialog is shown.
	 */
	private static final String[] read_permissions = new String[] {"email"};
	private static String mDomain = null;
	
	/**
	 * @param domain is the domain where the app is getting its dynamic content from.
	 */
	public static void initialize(String domain) {
		mDomain = domain;
	}
	
	/**
	 * Call this before any AccessToken or LoginManager use in this class, as the Facebook SDK
	 * expects to be initialized first.
	 */
	public static void initializeFacebook(Context context) {
		FacebookSdk.sdkInitialize(context);
	}
	
	/**
	 * Checks to see if a Facebook access token is available for a user and returns it, if it is.
	 * 
	 * @return the Facebook active token or null
	 */
	public static String getFacebookAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null)
			return null;
		else
			return accessToken.getToken();
	}
	
	/**
	 * Returns the Facebook app ID being used for Facebook authentication.
	 * 
	 * @return Facebook app ID or null if there is no access token
	 */
	public static String getFacebookAppID() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null)
			return null;
		else
			return accessToken.getApplicationId();
	}
	
	/**
	 * Returns true if a user has a valid (non-expired) Facebook token, otherwise false.
	 * 
	 * @return true if user has valid session with Facebook
	 */
	public static boolean hasValidFacebookToken() {
		boolean result = false;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Expiry is the only check, so a token that is present but expired counts as no Facebook
		// session.
		if ((accessToken != null) && (accessToken.isExpired() == false))
			result = true;
		return result;
	}
	
	/**
	 * Provides Facebook connect functionality in the form of a modal dialog to an Activity.
	 * So, the caller of this should be an Activity that can be 'paused' (e.g., a modal dialog
	 * is displayed over it). To receive credentials, the caller must override and receive
	 * onActivityResult() calls, pass that information on to the LoginManager through a callback manager.
	 * 
	 * @param activity is a Android activity
	 */
	public static void loginWithFacebook(Activity activity) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// The dialog starts only when there is no token or it has expired. With a valid token
		// nothing happens and no onActivityResult call follows.
		if ((accessToken == null) || (accessToken.isExpired() == true))
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(read_permissions));
	}
	
	/**
	 * Logs a Stay user out.
	 * 
	 * @param context is a Android context
	 */
	public static void logout(Context context) {
		// The server logout runs only with an email/password session. The Facebook logout and
		// content cleanup below always run, so Facebook-only sessions are cleared as well.
		if (SessionApi.isLoggedIn(context) == true)
			SessionApi.logout(context);
		LoginManager.getInstance().logOut();
		ContentManager.getInstance().cleanup();
		ContentManager.getInstance().unregisterDeviceWithGCM();
	}
	
	/**
	 * Returns true if user is logged in with email/password credentials to Stay servers,
	 * otherwise false.
	 * 
	 * @param context is a Android context
	 * @return true if user is logged in with email/password credentials
	 */
	public static boolean isLoggedInWithStay(Context context) {
		return SessionApi.isLoggedIn(context);
	}
}
