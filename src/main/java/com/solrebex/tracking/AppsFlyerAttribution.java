/*
 * Receives AppsFlyer attribution callbacks for installs and app opens and copies the media source
 * and campaign into ContentManager, where Tracker later reads them back as the Ref and Campaign
 * properties of Mixpanel events. Both success callbacks run updateCodes before logging each
 * attribute, while failures are only logged.
 */
package com.solrebex.tracking;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.solrebex.content.ContentManager;

import java.util.Map;

public class AppsFlyerAttribution implements AppsFlyerConversionListener
{
	// appsflyer parameters
	private static final String TAG = "AppsFlyerAttribution";
	public static final String MEDIA_SOURCE = "media_source";
	private static final String CAMPAIGN = "campaign";
	
	// appsflyer methods
	@Override
	public void onInstallConversionDataLoaded(Map<String, String> conversionData)
	{
		updateCodes(conversionData);
		
		for (String attrName : conversionData.keySet())
		{
			Log.d(TAG, "AppsFlyer on install attribute: " + attrName + " = " + conversionData.get(attrName));
		}
	}
	 
	@Override
	public void onInstallConversionFailure(String errorMessage)
	{
		Log.d(TAG, "AppsFlyer error getting conversion data: " + errorMessage);
	}
	 
	@Override
	public void onAppOpenAttribution(Map<String, String> conversionData)
	{
		updateCodes(conversionData);
		
		for (String attrName : conversionData.keySet())
		{
			Log.d(TAG, "AppsFlyer app open attribute: " + attrName + " = " + conversionData.get(attrName));
		}
	}
	 
	@Override
	public void onAttributionFailure(String errorMessage)
	{
		Log.d(TAG, "AppsFlyer error getting conversion data: " + errorMessage);
	}
	
	// internal methods
	protected void updateCodes(Map<String, String> conversionData)
	{
		// A media source is stored both as the referral pid and as the user's referral code, the
		// same pair of calls the install-referrer receiver makes for a pid parameter.
		if (conversionData.containsKey(MEDIA_SOURCE))
		{
			ContentManager.getInstance().setReffPidReceived(conversionData.get(MEDIA_SOURCE));
			ContentManager.getInstance().updateUserRefCode(conversionData.get(MEDIA_SOURCE));
		}
		
		// Campaign is checked separately, so a map holding only one of the two keys still updates
		// that one.
		if (conversionData.containsKey(CAMPAIGN))
		{
			ContentManager.getInstance().setReffCampaignReceived(conversionData.get(CAMPAIGN));
		}
	}
}
