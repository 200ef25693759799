package com.obnolin.mapkit;

import android.util.Log;

import unnamed.LogSink;

/**
 * Sends every message to the Android log at warning level, tagged "inmap".
 */
class WarnLogger implements LogSink {
	@Override
	public void log(String paramString) {
		Log.w("inmap", paramString);
	}
}
