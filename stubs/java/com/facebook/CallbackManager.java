/*
 * Stand-in for com.facebook.CallbackManager of the Facebook Android SDK 4.x (a sign-in service, not
 * rebuilt). The stand-in's LoginManager delivers its result straight to the registered callback, so no
 * activity result belongs to it and onActivityResult handles none.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true when the result was the SDK's own; the stand-in starts no activity, so never. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
