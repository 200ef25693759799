/*
 * Handles the Play Store install-referrer broadcast. The referrer extra is URL-decoded and split
 * into key=value pairs, and the c and pid values go to ContentManager as campaign and referral
 * pid. The same decoded string is then scanned for an AppsFlyer af_dp deep link, whose venueid and
 * cityid query parameters become a suggested venue. A null intent or any other action is ignored.
 */
package com.solrebex.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solrebex.content.ContentManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferrerBroadcastReceiver extends BroadcastReceiver
{
    // regular expression pattern utilized for scraping through af_ deeplink params
    final Pattern afPattern = Pattern.compile("(?=af_)(.*?)(?=&af_|$)");

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("Stay", "ReferrerBroadcastReceiver:onReceive called");

        if (intent == null)
        {
            return;
        }

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
        {
            String referrer = this.getReferrer(intent);
            Log.i("Stay", "ReferrerBroadcastReceiver:onReceive referrer data: " + referrer);

            String[] attributeList = referrer.split("\\&");
            for (String attribute : attributeList)
            {
                String[] keyPair = attribute.split("=");
                // Parts that do not split into exactly two pieces on "=" are skipped, so a key
                // with no value, or a value that itself holds "=", never reaches ContentManager.
                if (keyPair.length != 2)
                {
                    continue;
                }

                String key = keyPair[0];
                String value = keyPair[1];

                if (key.equals("c"))
                {
                    Log.i("Stay", "ReferrerBroadcastReceiver:onReceive Campaign: " + value);
                    ContentManager.getInstance().setReffCampaignReceived(value);
                }
                else if (key.equals("pid"))
                {
                    Log.i("Stay", "ReferrerBroadcastReceiver:onReceive reffPID: " + value);
                    ContentManager.getInstance().setReffPidReceived(value);
                    ContentManager.getInstance().updateUserRefCode(value);
                }
            }

            // check appsflyer deep link data
            String deeplinkValue = this.getAFValue("af_dp", referrer);
            if (deeplinkValue != null)
            {
                Uri uriDeeplink = Uri.parse(deeplinkValue);
                String placeId = uriDeeplink.getQueryParameter("venueid");
                String cityId = uriDeeplink.getQueryParameter("cityid");

                // add the suggested place to content manager
                if (cityId != null && placeId != null)
                {
                    // Reached only when both ids are present; a link carrying just one of them is
                    // ignored.
                    ContentManager.getInstance().setSuggestedBrandVenue(cityId, placeId);
                    Log.i("Stay", "ReferrerBroadcastReceiver:onReceive suggested placeID: " + placeId + " cityID: " + cityId);
                }
            }
        }
    }

    protected String getReferrer(Intent intent)
    {
    	// Returns the decoded referrer, or "" when the extra is missing or decoding throws. A
    	// malformed escape such as "%zz" raises IllegalArgumentException, so onReceive always gets
    	// a non-null string to split.
    	String referrerString = intent.getStringExtra("referrer");
			if (referrerString != null)
			{
				try
				{
					return URLDecoder.decode(referrerString, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}
    	
      return "";
    }
    
    private String getAFValue(String key, String data)
    {
    	String value = null;
    	
    	if (key == null || data == null)
    	{
    		return value;
    	}
    	
    	// Each match starts at an "af_" and lazily runs up to the next "&af_" or the end of the
    	// string, so a parameter keeps any "&" not followed by "af_". The first match whose text
    	// before its first "=" equals key wins; null means none matched.
    	Matcher m = afPattern.matcher(data);
    	while (m.find())
    	{
        String rawInput = m.group(1);
        String[] chunk = rawInput.split("=", 2);
        if (chunk.length != 2)
        {
            continue;
        }
             
        if (key.equals(chunk[0]))
        {
            value = chunk[1];
            break;
        }
    	}
    	
    	return value;
    }
}
