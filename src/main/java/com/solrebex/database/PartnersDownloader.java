/*
 * Fetches the partner list from the API, examines each parsed map, and splits recognised ones into
 * partner and brand records while queuing their image URLs in the shared downloader data. Both
 * collected lists are then handed to the database manager for asynchronous storage.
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
import org.apache.http.client.ClientProtocolException;

class PartnersDownloader {
	private Downloader.DownloaderData mThat = null;
	private DatabaseHelper mDatabaseHelper = null;
	
	PartnersDownloader(Downloader.DownloaderData that, DatabaseHelper databaseHelper) {
		mThat = that;
		mDatabaseHelper = databaseHelper;
	}
	
	void download() throws ClientProtocolException, IOException {
		// Network and protocol errors propagate to the caller before any parsing takes place.
		HttpEntity response = mThat.http.get(StayApiBase.STAY_API_PARTNERS_URL, null);
		try {
			parseAndSave(response.getContent());
		} finally {
			// Called after parsing, also when parsing fails, so the entity is always released.
			response.consumeContent();
		}
		Utils.d("Downloader", "partner download success");
	}
	
	private void parseAndSave(InputStream in) throws EOFException, IllegalStateException, IOException {
		final List<Object> partnerList = new ArrayList<Object>();
		final List<Object> brandList = new ArrayList<Object>();
		Parser.parse(in, new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> state, Map<String, Object> map) {
				Object m;
				
				// A map counts as a record only if it has a Class and also an ID (partner) or a
				// Code (brand).
				final Object kindObject = map.get("Class"), subKindObject = map.get("ID"), subBrandKindObject = map.get("Code");
				
				if (kindObject != null && (subKindObject != null || subBrandKindObject != null)) {
					
					if (kindObject.equals("Partner") && subKindObject != null) {
						// Missing fields become empty strings so stored values and queued URLs are
						// never null; the image downloader skips the empty URLs.
						if (map.get("Name") == null) map.put("Name", "");
						if (map.get("Banner10x1") == null) map.put("Banner10x1", "");
						if (map.get("Banner8x5") == null) map.put("Banner8x5", "");
						
						// add image url to image download queue
						mThat.partnerImageURLs.add((String)map.get("Banner10x1"));
						// The casts require string values; a non-string banner field throws
						// ClassCastException and aborts parsing.
						mThat.partnerImageURLs.add((String)map.get("Banner8x5"));
						partnerList.add(map);
					} else if (kindObject.equals("Brand") && subBrandKindObject != null) {
						if (map.get("Background") == null) map.put("Background", "");
						if (map.get("Name") == null) map.put("Name", "");
						if (map.get("LogoWhite") == null) map.put("LogoWhite", "");
						if (map.get("LogoColor") == null) map.put("LogoColor", "");
						if (map.get("Banner") == null) map.put("Banner", "");
						
						// add image url to image download queue
						mThat.partnerImageURLs.add((String)map.get("LogoWhite"));
						mThat.partnerImageURLs.add((String)map.get("LogoColor"));
						mThat.partnerImageURLs.add((String)map.get("Banner"));
						brandList.add(map);
					}
					// Recognised maps, even of another class, yield their ID, which is null for a
					// brand identified only by Code; all other maps are returned unchanged.
					m = subKindObject;
				} else {
					m = map;
				}
				return m;
			}
		});
		
		// Storing starts only after parsing has finished, so both lists already hold every record.
		ContentManager.getInstance().getDatabaseManager().storePartnerListAsync(mDatabaseHelper, partnerList);
		ContentManager.getInstance().getDatabaseManager().storeSubBrandListAsync(mDatabaseHelper, brandList);
	}
}
