/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK 4.x, a sign-in service that is
 * not rebuilt. It shows no dialog: it signs in the account named by the app's @string/facebook_account
 * setting, makes "fbtoken-" + that e-mail the current access token and hands a LoginResult to the
 * registered callback on the main thread, as the SDK does after its dialog.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        int id = activity.getResources().getIdentifier("facebook_account", "string", activity.getPackageName());
        final String account = id == 0 ? "" : activity.getString(id).trim();
        final FacebookCallback<LoginResult> callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account.isEmpty()) {
                    if (callback != null) {
                        callback.onError(new FacebookException("No account set in @string/facebook_account"));
                    }
                    return;
                }
                AccessToken token = new AccessToken("fbtoken-" + account, FacebookSdk.getApplicationId(),
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
