/*
 * Downloads every place of one city and stages the results for the database. download() first
 * calls downloadCount(), which asks the place endpoint for one record only to read "Total" into
 * mTotal; progress is computed against that total. It then streams the full list (limit -1)
 * through Parser. The parse handler sorts completed maps into mPlaces and mImages, flushing either
 * list once it reaches LIMIT entries. It also gathers image URLs for the city's chosen places into
 * the shared DownloaderData. Whatever is left in the lists after the stream is stored only if the
 * download was not cancelled.
 */
package com.solrebex.database;

import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.models.Parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class PlacesDownloader 
{
	/**
	 * Batch size: once mPlaces or mImages holds this many maps, they are written out and the list
	 * is cleared, so memory stays bounded on large cities.
	 */
	static final int LIMIT = 200;
	
	private final DatabaseHelper mDatabaseHelper;
	private final Downloader mDownloader;
	private final Downloader.DownloaderData mThat;

	final List<Object> mPlaces = new ArrayList<Object>();
	final List<Object> mImages = new ArrayList<Object>();
	/**
	 * Image URLs seen since the last place map completed; attached to the next place whose ID is
	 * wanted, then emptied.
	 */
	final Set<String> mUrls = new HashSet<String>();
	int mTotal = 0;
	int mCount = 0;
	/**
	 * Share of the overall progress range this download covers; scaled by mCount/mTotal and added
	 * to the caller's progressCount.
	 */
	int mProgressFraction = 0;

	PlacesDownloader(Downloader downloader, Downloader.DownloaderData that, 
			DatabaseHelper databaseHelper, int progressFraction) 
	{
		mDownloader = downloader;
		mThat = that;
		mDatabaseHelper = databaseHelper;
		mProgressFraction = progressFraction;
	}

	private void downloadCount() throws EOFException, IllegalStateException, IOException 
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("city", mThat.cityID));
		params.add(new BasicNameValuePair("limit", "1"));
		// With limit 1 the reply is small but still carries the "Total" field that sizes the
		// progress bar.
		HttpEntity entity = mThat.http.get(StayApiBase.STAY_API_PLACE_URL, params);

		Parser.parse(entity.getContent(), 
				new Parser.StructureHandler(){
			public Object onMapComplete(final Stack<Parser.State> stateStack, 
					final Map<String, Object> map) 
			{
				if (map.containsKey("Total"))
				{
					try
					{
						// A Total that is not an Integer throws ClassCastException here; it is
						// printed and mTotal keeps its previous value.
						mTotal = (Integer) map.get("Total");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				return map;
			}
		});

		entity.consumeContent();
	}
	
	void download() throws EOFException, IllegalStateException, IOException 
	{
		// Must run first: the handler in parse() divides by mTotal on every place.
		downloadCount();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("city", mThat.cityID));
		params.add(new BasicNameValuePair("limit", "-1"));
		HttpEntity entity = mThat.http.get(StayApiBase.STAY_API_PLACE_URL, params);

		InputStream httpInputStream = entity.getContent();

		try
		{
			parse(httpInputStream);
		}
		finally
		{
			// The stream is closed and the entity consumed even when parse() throws, so the
			// connection is released on failure too.
			httpInputStream.close();
			entity.consumeContent();
		}

		if (!mDownloader.isCancelled())
		{
			ContentManager.getInstance().getDatabaseManager().
			storePlaceListAsync(mDatabaseHelper, mPlaces);
			ContentManager.getInstance().getDatabaseManager().
			storeImageListAsync(mDatabaseHelper, mImages, mThat.cityID);
		}
	}


	private void parse(final InputStream inputStream) throws EOFException, 
	IllegalStateException,
	IOException 
	{
		Parser.parse(inputStream, new Parser.StructureHandler(){
			public Object onMapComplete(final Stack<Parser.State> stateStack, 
					final Map<String, Object> map) 
			{
				Object object = null;
				Object clazz = map.get("Class");
				Object identifier = map.get("ID");

				// Only maps with both Class and ID are typed records; the else branch handles
				// nested helper maps such as categories or captioned images.
				if (clazz != null && identifier != null)
				{
					object = identifier;

					if (clazz.equals("Area"))
					{
						object = map.get("Name");
					}
					else if (clazz.equals("Venue") || clazz.equals("Hotel") ||
							clazz.equals("Location") || clazz.equals("Place"))
					{
						// Only ThumbnailXLarge is null-checked; the other keys are added as found,
						// so a missing key adds null to cityImageURLs.
						if (mThat.placeIDs.contains(identifier))
						{
							mThat.cityImageURLs.add((String) map.get("Thumbnail"));
							mThat.cityImageURLs.add((String) map.get("ThumbnailLarge"));
							String thumbnailXLarge = (String) map.get("ThumbnailXLarge");
							if (thumbnailXLarge != null) mThat.cityImageURLs.add(thumbnailXLarge);
							mThat.cityImageURLs.add((String) map.get("Image"));
							mThat.cityImageURLs.addAll(mUrls);
						}

						// Cleared for every place, wanted or not, so image URLs never carry over
						// to the following place.
						mUrls.clear();

						mPlaces.add(map);	
						if (mPlaces.size() >= LIMIT)
						{
							ContentManager.getInstance().getDatabaseManager().
							storePlaceListAsync(mDatabaseHelper, mPlaces);
							mPlaces.clear();
						}
						mCount++;
						// Example: mProgressFraction 30, mTotal 600, mCount 200 gives 30 *
						// (200/600) = 10, so progressCount + 10 is published.
						int publishFraction = (int) (mProgressFraction * ((float) mCount/mTotal));
						mDownloader.doPublishProgress(mThat.progressCount + publishFraction); 

						Object comments = mThat.placeCommentIDs.get(identifier);
						if (comments != null)
						{
							// This is the same map instance already added to mPlaces, so the list
							// entry carries the Comments value too.
							map.put("Comments", comments);
						}
					}
					else if (clazz.equals("Image"))
					{
						mUrls.add((String) map.get("Image"));
						mImages.add(map);
						if (mImages.size() >= LIMIT)
						{
							// Unlike the final flush in download(), image batches here are saved
							// directly through ImageTable rather than via the database manager.
							ImageTable.save(mDatabaseHelper, mImages, mThat.cityID);
							mImages.clear();
						}
					}
				}
				else
				{
					object = identifier;

					if (map.containsKey("Category"))
					{
						object = map.toString();
					}
					else if (map.containsKey("Caption"))
					{
						mUrls.add((String) map.get("Image"));
						mImages.add(map);
					}
					else if (map.containsKey("Image"))
					{
						mUrls.add((String) map.get("Image"));
						mImages.add(map);
					}
					else
					{
						object = map.toString();
					}
				}

				return object;
			}
		});
	}
}
