package com.obnolin.mapkit;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import unnamed.LogListener;

/**
 * Shows every message in an AlertDialog on the UI thread, over the context of the FasterMapView
 * resumed last. Messages are dropped while no FasterMapView is resumed.
 */
class AlertDialogLogger implements LogListener {
	@Override
	public void onLog(final String message) {
		final Context context = FasterMapView.getAppContext();
		if (context == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle("inmap").setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
