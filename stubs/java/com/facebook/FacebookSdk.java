/*
 * Stand-in for com.facebook.FacebookSdk of the Facebook Android SDK 4.x, a sign-in service that is not
 * rebuilt here. Initialising reads the app id from the manifest meta-data com.facebook.sdk.ApplicationId,
 * as the SDK does; the sign-in itself is LoginManager's stand-in.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static String sApplicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object id = info.metaData == null ? null : info.metaData.get("com.facebook.sdk.ApplicationId");
            sApplicationId = id == null ? null : id.toString();
        } catch (PackageManager.NameNotFoundException e) {
            sApplicationId = null;
        }
    }

    /** The app id from the manifest, or null when it has none or the SDK is not initialised. */
    public static synchronized String getApplicationId() {
        return sApplicationId;
    }
}
