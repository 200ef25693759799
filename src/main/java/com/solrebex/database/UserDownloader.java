/*
 * Downloads the user feed and picks out what concerns the current user and city. It calls the user
 * endpoint with no parameters and streams the reply through Parser. For the User map whose ID
 * equals userID, the Image and CoverImage URLs are recorded and the map is stored asynchronously.
 * Every Stay map whose CityID matches the current city adds its ID to userGuideIDs. Maps without
 * Class or ID are returned to Parser unchanged.
 */
package com.solrebex.database;

import com.solrebex.Utils;
import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.models.Parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

class UserDownloader 
{
	private Downloader.DownloaderData mThat = null;
	private DatabaseHelper mDatabaseHelper = null;

	UserDownloader(Downloader.DownloaderData that, DatabaseHelper downloadHelper) 
	{
		mThat = that;
		mDatabaseHelper = downloadHelper;
	}

	void download() throws ClientProtocolException, IOException
	{
		HttpEntity entity = mThat.http.get(StayApiBase.STAY_API_USER_URL, null);

		try
		{
			parseAndSave(entity.getContent());
		}
		finally
		{
			// Consumed in finally so the connection is released even if parsing fails; the success
			// log runs only after a clean parse.
			entity.consumeContent();
		}

		Utils.d("Downloader", "user download success " + mThat.userID);
	}

	private void parseAndSave(final InputStream inputStream) throws EOFException, IllegalStateException, IOException 
	{
		Parser.parse(inputStream, new Parser.StructureHandler(){
			public Object onMapComplete(final Stack<Parser.State> stateStack, 
					final Map<String, Object> map) 
			{
				Object object = null;

				Object clazz = map.get("Class");
				Object identifier = map.get("ID");

				if (clazz != null && identifier != null)
				{
					object = identifier;

					if (clazz.equals("User"))
					{
						// User maps for anyone other than userID are skipped; only the matching
						// one is stored.
						if (mThat.userID.equals(identifier))
						{
							mThat.userImageURLs.add((String) map.get("Image"));
							mThat.userImageURLs.add((String) map.get("CoverImage"));

							ContentManager.getInstance().getDatabaseManager().storeUserAsync(mDatabaseHelper, map);
						}
					}
					else if (clazz.equals("Stay"))
					{
						Object cityID = map.get("CityID");
						// Called on mThat.cityID, so a Stay with no CityID compares as not equal
						// and is skipped.
						if (mThat.cityID.equals(cityID))
						{
							mThat.userGuideIDs.add((String) identifier);
						}
					}
				}
				else
				{
					object = map;
				}

				return object;
			}
		});
	}
}
