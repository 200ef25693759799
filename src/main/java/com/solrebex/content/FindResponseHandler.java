/*
 * Turns a find response into cached find results. onSuccess clears the previous results, then
 * hands each non-empty "top", "places", "guides" or "addresses" section of the JSON object to
 * parseResult, which runs its own Parser. Each completed map with a Class becomes a guide or
 * place-like model appended to the cache manager's list for that section, and each section's parse
 * broadcasts FIND_RESULTS_CHANGED when done. JSON errors, null dereferences, request failures and
 * rejected parse tasks broadcast FIND_RESULTS_FAILED.
 */
package com.solrebex.content;

import com.solrebex.api.FindApi;
import com.solrebex.models.GuideModel;
import com.solrebex.models.HotelModel;
import com.solrebex.models.LocationModel;
import com.solrebex.models.Parser;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.VenueModel;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class FindResponseHandler extends ContentResponseHandler {
	private static final String TAG = "FindResponseHandler";
	final String mCityID;

	FindResponseHandler(WeakReference<ContentManager> contentManager, String cityID) {
		super(contentManager);
		mCityID = cityID;
	}

	@Override
	public void onSuccess(String content) {
		try {
			// Malformed content throws here, before the purge, so the previous find results stay
			// cached.
			JSONObject response = new JSONObject(content);
			// clear the current find results
			mContentManager.get().getCacheManager().purgeAllFindResults();
			Iterator<?> keys = response.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				if (key != null) {
					// Non-object values such as arrays, strings or JSON null come back null and
					// the key is skipped.
					JSONObject jo = getJSONObject(response.opt(key));
					if(jo != null) {
						if (jo.length() > 0) {
							// "top" passes the whole section, the others the array inside it, and
							// "addresses" its "Places" array; a missing array throws
							// JSONException, which broadcasts FIND_RESULTS_FAILED although earlier
							// sections may already be parsing.
							switch (key) {
								case "top":
									parseResult(jo.toString(), FindApi.Type.TOP);
									break;
								case "places":
									parseResult(jo.getJSONArray("Places").toString(), FindApi.Type.PLACES);
									break;
								case "guides":
									parseResult(jo.getJSONArray("Guides").toString(), FindApi.Type.GUIDES);
									break;
								case "addresses":
									parseResult(jo.getJSONArray("Places").toString(), FindApi.Type.ADDRESSES);
									break;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.FIND_RESULTS_FAILED", null);
			e.printStackTrace();
		} catch (NullPointerException e) {
			mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.FIND_RESULTS_FAILED", null);
			e.printStackTrace();
		}
	}

	public JSONObject getJSONObject(Object object){
		JSONObject jsonObject = null;
		if(object instanceof JSONObject) {
			jsonObject = (JSONObject) object;
		}
		return jsonObject;
	}

	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.FIND_RESULTS_FAILED", null);
	}

	/**
	 * Reached only for Stay maps in a GUIDES section; guides are not put in the place cache.
	 */
	protected void parseGuide(Map<String, Object> model) {
		GuideModel guide = new GuideModel(model);
		if (guide != null)
			mContentManager.get().getCacheManager().addToGuideFindResults(new GuideModel(model));
	}

	/**
	 * Results go to the shared place cache and then to their section's list; GUIDES has no case,
	 * so place-like maps in the guides section are dropped.
	 */
	protected void addPlaceFindResult(PlaceModel result, FindApi.Type findType) {
		switch (findType) {
			case PLACES:
				mContentManager.get().getCacheManager().putPlace(result);
				mContentManager.get().getCacheManager().addToPlaceFindResults(result);
				break;
			case ADDRESSES:
				mContentManager.get().getCacheManager().putPlace(result);
				mContentManager.get().getCacheManager().addToAddressFindResults(result);
				break;
			case TOP:
				mContentManager.get().getCacheManager().putPlace(result);
				mContentManager.get().getCacheManager().addToTopPlaceFindResults(result);
				break;
		}
	}

	private void parseResult(String content, final FindApi.Type findType) {
        Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> path, Map<String, Object> content) {
				Object clazz = content.get("Class");
                Object dateCreated = content.get("ID");
				// Maps without Class are not stored; their string form is returned to the parser.
				if (clazz == null) {
                    dateCreated = content.toString();
				} else if (clazz.equals("Stay") && FindApi.Type.GUIDES == findType) {
					parseGuide(content);
				} else if (clazz.equals("Venue")) {
					addPlaceFindResult(new VenueModel(content), findType);
				} else if (clazz.equals("Hotel")) {
					addPlaceFindResult(new HotelModel(content), findType);
				} else if (clazz.equals("Place")) {
					// Address hits get a synthetic LocationModel whose ID is the hex of the
					// address's hashCode, so a hashCode of -1 gives "ffffffff"; Address, Latitude
					// and Longitude must be present and the coordinates numeric.
					if(FindApi.Type.ADDRESSES.equals(findType)) {
						String address = (String)content.get("Address");
						Float latitude = ((Number)content.get("Latitude")).floatValue();
						Float longitude = ((Number)content.get("Longitude")).floatValue();
						String sourceName = (String)content.get("SourceName");
						LocationModel location = new LocationModel();
						location.setID(Integer.toHexString(address.hashCode()));
						location.setName(address);
						location.setAddress(address);
						location.setLatitude(latitude.toString());
						location.setLongitude(longitude.toString());
						location.setCityID(mCityID);
						location.setSourceName(sourceName);
						location.setCategory("Others");
						location.setCategoryID("0");
						location.setIsAddress(true);
						location.setStayPlace(false);
						addPlaceFindResult(location, findType);
					} else {
						Object sourceID = content.get("SourceID");
						PlaceModel place = new PlaceModel(content);
						// A place without ID takes its SourceID if non-blank, else the hex of the
						// model's hashCode ("   " trims to empty and falls back), and is marked
						// unranked ("-1") and not a stay place.
						if(dateCreated == null) {
							if(sourceID != null && sourceID.toString().trim().length() > 0) {
								place.setID((String)sourceID);
							} else {
								place.setID(Integer.toHexString(place.hashCode()));
							}
							place.setStayRank("-1");
                            place.setStayPlace(false);
						}
						addPlaceFindResult(place, findType);
					}
				} else if (clazz.equals("Location")) {
					addPlaceFindResult(new LocationModel(content), findType);
				}
				return dateCreated;
			}

			@Override
			public void onParsingComplete(Object top) {
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.FIND_RESULTS_CHANGED", null);
			}
		});
		try {
			parser.execute(content);
		} catch (RejectedExecutionException ex) {
			onFailure(ex);
		}
	}

}
