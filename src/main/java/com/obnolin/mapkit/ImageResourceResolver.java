package com.obnolin.mapkit;

import android.content.Context;

import unnamed.LogFacade;

/** 
 * Resolves image file names to Android drawable resource ids.
 */
public class ImageResourceResolver {

	/**
	 * Returns the drawable resource id for an image file name, with a trailing
	 * ".9.png" or ".png" removed, looked up in the context's package.
	 * @param resourcePath The image file name to resolve.
	 * @param context Context whose package and resources are used for the lookup.
	 * @return The drawable resource id, or 0 if none was found.
	 */
	static int getDrawableResourceId(String resourcePath, Context context) {
		
		int resId = 0;
		
		try {
			// ".9.png" is tested first because such names also end with ".png". Reversing the
			// tests would leave a trailing ".9".
			if (resourcePath.endsWith(".9.png")) {
				resourcePath = resourcePath.substring(0, resourcePath.lastIndexOf(".9.png"));
			} else if (resourcePath.endsWith(".png")) {
				resourcePath = resourcePath.substring(0, resourcePath.lastIndexOf(".png"));
			}
			
			String packageName = context.getPackageName();
			
			// getIdentifier returns 0 when no drawable has that name, the same value as the
			// failure path.
			resId = context.getResources().getIdentifier(resourcePath, "drawable", packageName);
		} catch (Throwable t) {
			LogFacade.log("resIdForImage unable to find resource id for "+resourcePath+" using context "+context.getClass());
		}
		return resId;
	}
}
