/*
 * Downloads all ratings for a city and saves them with their users. It queries the rating endpoint
 * for the city with UserType "all". It then parses the reply into two lists: StayRating maps, with
 * Rating normalised to Double, and User maps. When parsing ends, ratings go to the city database
 * as the comment list and users go to the user database. Both writes are handed to the database
 * manager's async store methods.
 */
package com.solrebex.database;

import com.solrebex.Utils;
import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.models.Parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

class RatingDownloader 
{
	private Downloader.DownloaderData mThat = null;
	private DatabaseHelper mCityDatabaseHelper = null;
	private DatabaseHelper mUserDatabaseHelper = null;

	RatingDownloader(Downloader.DownloaderData that,
			DatabaseHelper cityDatabaseHelper, DatabaseHelper userDatabaseHelper) 
	{
		mThat = that;
		mCityDatabaseHelper = cityDatabaseHelper;
		mUserDatabaseHelper = userDatabaseHelper;
	}

	void download() throws ClientProtocolException, IOException
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("CityID", mThat.cityID));
		params.add(new BasicNameValuePair("UserType", "all"));

		HttpEntity entity = mThat.http.get(StayApiBase.STAY_API_RATING_URL, params);

		try
		{
			// If parsing throws, the finally still consumes the entity, and the success log below
			// is skipped.
			parseAndSave(entity.getContent());
		}
		finally
		{
			entity.consumeContent();
		}

		Utils.d("Downloader", "Rating download success");
	}

	private void parseAndSave(final InputStream inputStream) throws EOFException, 
	IllegalStateException,
	IOException 
	{
		final List<Object> ratings = new ArrayList<Object>();
		final List<Object> users = new ArrayList<Object>();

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

					if (clazz.equals("StayRating"))
					{
						try 
						{
							Object rating = map.get("Rating");
							if (rating != null)
							{
								// Example: a Double 4.5 stays as is; an Integer 4 or a String "4"
								// becomes 4.0 through toString and Double.valueOf.
								if (rating.getClass().equals(Double.class))
								{
									map.put("Rating", (Double) rating);
								}
								else
								{
									map.put("Rating", Double.valueOf(rating.toString()));
								}
							}
							ratings.add(map);
						} 
						catch (NumberFormatException e) 
						{
							// A Rating that cannot be parsed skips ratings.add, so that record is
							// dropped while the parse continues.
							e.printStackTrace();
						}
					}
					else if (clazz.equals("User"))
					{
						users.add(map);
					}
				}
				else
				{
					// Untyped maps are returned to Parser only when they carry an Error; any other
					// untyped map yields null.
					if (map.containsKey("Error"))
					{
						object = map;
					}
				}

				return object;
			}
		});

		// Runs only after the whole stream has been parsed, so both lists are complete when handed
		// over.
		ContentManager.getInstance().getDatabaseManager().
		storeCommentListAsync(mCityDatabaseHelper, ratings, mThat.cityID);
		ContentManager.getInstance().getDatabaseManager().
		storeUserListAsync(mUserDatabaseHelper, users);
	}
}
