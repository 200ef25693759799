/*
 * Sends analytics events to Mixpanel, leaves Crittercism breadcrumbs when crash logging is on, and
 * derives tracking labels for guides and place sources. track identifies the user as a logged-in
 * user, an ID stored in preferences, or a guest under Mixpanel's distinct ID. It then builds
 * generic properties from ContentManager state and the event's city, copies the event's own
 * entries over them, and sends the event only when it has a name. Every method that talks to
 * Mixpanel, apart from getInstance, returns early when ContentManager reports tracking disabled.
 */
package com.solrebex.tracking;

import android.app.Activity;
import android.content.Context;

import com.crittercism.app.Crittercism;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.solrebex.DeviceUtils;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker
{
	public static void track(TrackingData trackingData)
	{
		// disabled?
		if (!ContentManager.getInstance().isTrackingEnabled())
		{
			return;
		}

		// nothing to track
		if (trackingData == null)
		{
			return;
		}
		
		// drop breadcrumb for Crittercism
		if (ContentManager.getInstance().isCrashLogEnabled() && trackingData.getEventName() != null && trackingData.getViewName() != null)
		{
			// Needs both view and event names, giving a crumb such as "View: Map Event: Open".
			Crittercism.leaveBreadcrumb("View: " + trackingData.getViewName() + " Event: " + trackingData.getEventName());
		}

		// submitting data on mixpanel
		Context context = ContentManager.getInstance().getContext();
		MixpanelAPI mixPanel = Tracker.getInstance(context);
		MixpanelAPI.People people = mixPanel.getPeople();
		JSONObject properties = new JSONObject();

		try
		{
			// User identification
			if (ContentManager.getInstance().isLoggedIn() && ContentManager.getInstance().getUser() != null)
			{
				// A logged-in user is identified for events and profile alike. UserID and
				// HomeCountry are added to the event's own entries, so the getAll loop below
				// copies them into the properties.
				mixPanel.identify(ContentManager.getInstance().getUserID());

				people.identify(ContentManager.getInstance().getUserID());
				people.set("UserID", ContentManager.getInstance().getUserID());

				trackingData.put("UserID", ContentManager.getInstance().getUserID());
        trackingData.put("HomeCountry", ContentManager.getInstance().getUser().getCountry());
				trackingData.setGuest(false);
			}
			else
			{
				// Without a login, a user ID kept in preferences still identifies the profile and
				// marks the event as non-guest, but mixPanel.identify is not called for it.
				String userID = ContentManager.getInstance().fetchUserIDFromPreferences();
				if (userID != null && userID.length() > 0)
				{
					trackingData.setGuest(false);
					people.set("UserID", userID);
					people.identify(userID);
				}
				else
				{
					trackingData.setGuest(true);
					// Guests tie the profile to Mixpanel's own distinct ID.
					people.identify(mixPanel.getDistinctId());
				}
			}

			// generic properties to be sent
			properties.put("HasInternet", ContentManager.getInstance().isSyncEnabled(trackingData.getCityID(), false));
			properties.put("Platform", (DeviceUtils.isTablet(context) ? "Tablet" : "Mobile"));
      // Putting null into a JSONObject removes the key, so Ref and Campaign are left out when no
      // referral pid or campaign was received.
      properties.put("Ref", ContentManager.getInstance().hasReffPidReceived() ? ContentManager.getInstance().getReffPidReceived() : null);
      properties.put("Campaign", ContentManager.getInstance().hasReffCampaignReceived() ? ContentManager.getInstance().getReffcampaignReceived() : null);
      
      // City properties are added only for a non-empty city ID. isGuest below reflects the
      // setGuest call above, so guests are never pinned.
      if (trackingData.getCityID() != null && trackingData.getCityID().length() > 0)
      {
      	properties.put("WithinCity", Utils.isInsideCity(context, trackingData.getCityID()));
        if (!trackingData.isGuest())
        {
        	trackingData.setIsPinned(ContentManager.getInstance().isUserCity(trackingData.getCityID()));
        }
        else
        {
        	trackingData.setIsPinned(false);
        }
        
        // hasOfflineCity is left unchanged when the city is not found.
        CityModel city = ContentManager.getInstance().getCity(trackingData.getCityID());
        if (city != null)
        {
        	trackingData.setHasOfflineCity(city.getAvailableOffline());
        }
      }
			
			// dynamic properties to be sent as per each event
      for (Map.Entry<String, String> entry : trackingData.getAll().entrySet())
      {
      	String key = entry.getKey();
      	String value = entry.getValue();
      	
      	// Entries with an empty key or value are dropped. Because this runs after the generic
      	// puts, an entry keyed "Platform" would replace the generic value.
      	if (key.length() > 0 && value.length() > 0)
      	{
      		properties.put(key, value);
      	}
      }

			// An event without a name still runs the identification and profile updates above but
			// sends nothing.
			if (trackingData.getEventName() != null && trackingData.getEventName().length() > 0)
			{
				mixPanel.track(trackingData.getEventName(), properties);
			}
		}
		catch (JSONException e)
		{
			// A JSON failure stops the build, and the event is not sent.
			e.printStackTrace();
		}
	}

	public static void showSurveyIfAvailable(Activity activity)
	{
		if (!ContentManager.getInstance().isTrackingEnabled())
		{
			return;
		}
		
		MixpanelAPI mMixpanel = Tracker.getInstance(activity);
		mMixpanel.getPeople().showSurveyIfAvailable(activity);
	}
	
	public static void flush()
	{
		if (!ContentManager.getInstance().isTrackingEnabled())
		{
			return;
		}
		
		// Uses ContentManager's context instead of a caller's, with the same token string as
		// getInstance.
		MixpanelAPI mMixpanel = MixpanelAPI.getInstance(ContentManager.getInstance().getContext(), "YOUR_MIXPANEL_TOKEN");
		mMixpanel.flush();
	}
	
	public static MixpanelAPI getInstance(Context context)
	{
		return MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
	}
	
	public static void onRegistered(Context context, String registrationId)
	{
		if (!ContentManager.getInstance().isTrackingEnabled())
		{
			return;
		}
		
		// Push IDs are attached only to a logged-in user's profile; otherwise the registration is
		// not recorded.
		if (!ContentManager.getInstance().isLoggedIn())
		{
			return;
		}
		
		MixpanelAPI mMixpanel = Tracker.getInstance(context);
		MixpanelAPI.People people = mMixpanel.getPeople();
		people.identify(ContentManager.getInstance().getUserID());
		people.setPushRegistrationId(registrationId);
	}
	
	public static void onUnregistered(Context context, String registrationId)
	{
		if (!ContentManager.getInstance().isTrackingEnabled())
		{
			return;
		}
		
		if (!ContentManager.getInstance().isLoggedIn())
		{
			return;
		}
		
		// Clearing the push ID additionally requires a loaded user object.
		if (ContentManager.getInstance().getUser() == null)
		{
			return;
		}
		
		MixpanelAPI mMixpanel = Tracker.getInstance(context);
		MixpanelAPI.People people = mMixpanel.getPeople();
		people.identify(ContentManager.getInstance().getUserID());
		people.clearPushRegistrationId();
	}
	
	public static String getGuideTypeForMixPanel(String guideId)
	{
		// Stays "" when the ID is blank, the guide is not found, or a non-featured guide is
		// checked with no user. Featured wins over ownership, so a user's own featured guide
		// reports "FeaturedGuide".
		String guideType = "";
		
		if (guideId != null && guideId.trim().length() > 0)
		{
			GuideModel guideModel = ContentManager.getInstance().getAnyGuide(guideId);
			
			if (guideModel != null)
			{
				if (guideModel.getFeatured())
				{
					guideType = "FeaturedGuide";
				}
				else
				{
					UserModel user = ContentManager.getInstance().getUser();
					
					if (user != null)
					{
						if (guideModel.isOwnerOrTraveler(user.getID()))
						{
							guideType = "MyGuide";
						}
						else
						{
							guideType = "FriendsGuide";
						}
					}
				} 
			}
		}
		
		return guideType;
	}
	
	public static String getPlaceSourceNameForTracking(String placeSourceName)
	{
    // Matching is by case-sensitive prefix in this order, so "osm_way" gives "OpenStreetMap".
    // "Google" with a capital, null, blank or unknown sources fall through to "stay".
    if( placeSourceName != null && placeSourceName.trim().length() > 0 )
    {
      if( placeSourceName.startsWith("google") )
      {
        return "google";
      }
      else if( placeSourceName.startsWith("osm") )
      {
        return "OpenStreetMap";
      }
      else if( placeSourceName.startsWith("tomtom") )
      {
        return "tomtom";
      }
      else if( placeSourceName.startsWith("factual") )
      {
        return "factual";
      }
    }
    
    return "stay";
  }
}
