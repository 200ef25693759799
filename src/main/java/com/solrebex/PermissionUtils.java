package com.solrebex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.solrebex.content.ContentManager;

/**
 * Run-time permissions for the location and for reading pictures. Once the user has turned a request
 * down for good, a dialog offers the app's settings instead, through the registered listener.
 */
public class PermissionUtils
{
	public static final int REQUEST_LOCATION = 1;
	public static final int REQUEST_STORAGE = 2;

	private static final String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private static PermissionUtilsDialogListener sListener;

	public interface PermissionUtilsDialogListener
	{
		void onAskForPermissionAgain();
	}

	/**
	 * The listener told when the user asks, in the dialog, to grant a permission after all.
	 */
	public void setOnPermissionUtilsDialogListener(PermissionUtilsDialogListener listener)
	{
		sListener = listener;
	}

	public static boolean hasLocationPermissions(Context context)
	{
		return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
				|| granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean hasStorageReadPermission(Context context)
	{
		return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private static boolean granted(Context context, String permission)
	{
		return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for the location permission when it was never asked or may be asked again, else shows the
	 * dialog that leads to the settings.
	 */
	public static void loadLocationPermissions(Activity activity, boolean notAskedYet)
	{
		if (activity == null)
		{
			return;
		}
		if (notAskedYet || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			ContentManager.getInstance().setPermissionLocationAsked();
			ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION);
		}
		else
		{
			showUserDialog(activity, REQUEST_LOCATION);
		}
	}

	public static void loadStorageReadPermissionIfNeeded(Activity activity, boolean notAskedYet)
	{
		if (activity == null || hasStorageReadPermission(activity))
		{
			return;
		}
		if (notAskedYet || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			ContentManager.getInstance().setPermissionStorageAsked();
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE);
		}
		else
		{
			showUserDialog(activity, REQUEST_STORAGE);
		}
	}

	/**
	 * A screen may listen to the location when it has the permission, or when it has not yet asked.
	 */
	public static boolean canAddToLocationListener(Activity activity)
	{
		return activity != null
				&& (hasLocationPermissions(activity) || !ContentManager.getInstance().getPermissionLocationAsked());
	}

	public static void openAppSettingsView(Activity activity)
	{
		if (activity != null)
		{
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", activity.getPackageName(), null));
			activity.startActivity(intent);
		}
	}

	/**
	 * Tells the user that the permission of the request is needed, and hands the choice to grant it on
	 * to the listener, or to the app's settings.
	 */
	public static void showUserDialog(final Context context, int request)
	{
		new AlertDialog.Builder(context)
				.setMessage(request == REQUEST_LOCATION ? "Stay needs your location for this. You can allow it in the app's settings."
						: "Stay needs to read your pictures for this. You can allow it in the app's settings.")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (sListener != null)
						{
							sListener.onAskForPermissionAgain();
						}
						else if (context instanceof Activity)
						{
							openAppSettingsView((Activity) context);
						}
					}
				}).show();
	}
}
