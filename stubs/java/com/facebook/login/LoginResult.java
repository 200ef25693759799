/*
 * Stand-in for com.facebook.login.LoginResult of the Facebook Android SDK 4.x (a sign-in service, not
 * rebuilt): the outcome of a sign-in, holding its access token.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
