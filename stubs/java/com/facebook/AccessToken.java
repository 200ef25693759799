/*
 * Stand-in for com.facebook.AccessToken of the Facebook Android SDK 4.x (a sign-in service, not rebuilt):
 * the token of the signed-in account, kept in memory while the app runs.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mApplicationId;
    private final Date mExpires;

    public AccessToken(String token, String applicationId, Date expires) {
        mToken = token;
        mApplicationId = applicationId;
        mExpires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }
}
