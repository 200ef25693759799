/*
 * Sends each log message to the Android log as a warning, under the tag "inmap".
 */
package com.obnolin.mapkit;

import android.util.Log;

import unnamed.LogListener;

class WarnLogger implements LogListener {
	@Override
	public void onLog(String message) {
		Log.w("inmap", message);
	}
}
