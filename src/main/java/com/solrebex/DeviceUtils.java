package com.solrebex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Device class: a tablet is a device whose smallest screen width is 600dp or more. Tablets may turn
 * freely, phones stay upright.
 */
public class DeviceUtils
{
	private static final int TABLET_MIN_WIDTH_DP = 600;

	public static boolean isTablet(Context context)
	{
		return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
	}

	public static void setPreferredDeviceOrientation(Activity activity)
	{
		activity.setRequestedOrientation(isTablet(activity) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * The category filter is a bar above the list, except on a tablet in landscape.
	 */
	public static boolean showCategoryFilterListHeader(Activity activity)
	{
		return !showCategoryFilterSideBar(activity);
	}

	/**
	 * The category filter is a side bar on a tablet in landscape.
	 */
	public static boolean showCategoryFilterSideBar(Activity activity)
	{
		return isTablet(activity)
				&& activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
