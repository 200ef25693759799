/*
 * Collects global search results from a single Parser pass over the response. Each completed map
 * is accepted only when its Class matches and its parser path is exactly three levels deep, bound
 * to "cities", "stays", "users" or "places" and then "Objects"; accepted models go to the cache
 * manager's global search results, place-like ones also into the place cache. Users found anywhere
 * else in the response are still stored as friends. Completion broadcasts
 * GLOBAL_SEARCH_RESULTS_CHANGED; request failures and rejected parse tasks broadcast
 * GLOBAL_SEARCH_RESULTS_FAILED.
 */
package com.solrebex.content;

import com.solrebex.models.BaseModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.HotelModel;
import com.solrebex.models.LocationModel;
import com.solrebex.models.Parser;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;
import com.solrebex.models.VenueModel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class GlobalSearchResponseHandler extends ContentResponseHandler {
	private static final String TAG = "GlobalSearchResponseHandler";

	GlobalSearchResponseHandler(WeakReference<ContentManager> contentManager) {
		super(contentManager);
	}

	@Override
	public void onSuccess(String content) {
		parseResult(content);
	}

	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.GLOBAL_SEARCH_RESULTS_FAILED", null);
	}

	// -------------------------------------------------------------------------
	//
	// helpers
	//
	// -------------------------------------------------------------------------
	protected boolean stackHasPath(Stack<Parser.State> path, String[] pathAsArray) {
		// Lengths must match and each level's bound property name must equal its segment, with a
		// null on either side matching anything; bound names [x, "stays", "Objects"] match
		// pathGuides, while ["stays", "Objects"] fails on size alone.
		boolean result = (path.size() == pathAsArray.length);
		if (result) {
			for (int i = 0; i < pathAsArray.length; i++) {
				String pathSegment = pathAsArray[i];
				String key = path.get(i).getBoundToPropertyName();
				if (pathSegment != null && key != null) {
					result &= (pathSegment.equals(key));
				}
			}
		}
		return result;
	}


	protected void parseCity(Map<String, Object> content) {
		Object cityID = content.get("ID");
		if (cityID != null) {
			// Requires a String ID; a city the ContentManager already knows is reused instead of
			// being rebuilt from the map, and maps without ID add nothing.
			CityModel city = mContentManager.get().getCity((String) cityID);
			if (city == null) {
				city = new CityModel(content);
			}
			addSearchResult(city);
		}
	}

	protected void parseGuide(Map<String, Object> content) {
		addSearchResult(new GuideModel(content));
	}

	/**
	 * Search-result users are also stored as friends, like users found elsewhere in the response.
	 */
	protected void parseUser(Map<String, Object> content) {
		storeUser(content);
		addSearchResult(new UserModel(content));
	}

	protected void parseVenue(Map<String, Object> content) {
		VenueModel place = new VenueModel(content);
		mContentManager.get().getCacheManager().putPlace(place);
		addSearchResult(place);
	}

	protected void parseHotel(Map<String, Object> content) {
		HotelModel place = new HotelModel(content);
		mContentManager.get().getCacheManager().putPlace(place);
		addSearchResult(place);
	}

	protected void parsePlace(Map<String, Object> content) {
		PlaceModel place = new PlaceModel(content);
		mContentManager.get().getCacheManager().putPlace(place);
		addSearchResult(place);
	}

	protected void parseLocation(Map<String, Object> content) {
		LocationModel place = new LocationModel(content);
		mContentManager.get().getCacheManager().putPlace(place);
		addSearchResult(place);
	}

	/**
	 * Every parse helper funnels through here, so results are appended in the order their maps
	 * complete.
	 */
	protected void addSearchResult(BaseModel result) {
		ContentCacheManager manager = mContentManager.get().getCacheManager();
		manager.addToGlobalSearchResults(result);
	}

	// -------------------------------------------------------------------------
	//
	// Parse the content straight into BaseModels, using a custom handler to
	// unwrap the content and extract the models only (instead of mapping out
	// the entire content).
	// -------------------------------------------------------------------------
	private void parseResult(String content) {
        // The first segment is null so any outer level matches; only the category name and the
        // "Objects" level are checked.
        final String[] pathCities = new String[]{null, "cities", "Objects"};
        final String[] pathGuides = new String[]{null, "stays", "Objects"};
        final String[] pathUsers = new String[]{null, "users", "Objects"};
        final String[] pathPlaces = new String[]{null, "places", "Objects"};

        Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> path, Map<String, Object> content) {
				Object clazz = content.get("Class");
                Object dateCreated = content.get("ID");
				if(clazz != null) {
					if (clazz.equals("City") && stackHasPath(path, pathCities)) {
						parseCity(content);
					} else if (clazz.equals("Stay") && stackHasPath(path, pathGuides)) {
						parseGuide(content);
					} else if (clazz.equals("User") && stackHasPath(path, pathUsers)) {
						parseUser(content);
					} else if (clazz.equals("Venue") && stackHasPath(path, pathPlaces)) {
						parseVenue(content);
					} else if (clazz.equals("Hotel") && stackHasPath(path, pathPlaces)) {
						parseHotel(content);
					} else if (clazz.equals("Place") && stackHasPath(path, pathPlaces)) {
						parsePlace(content);
					} else if (clazz.equals("Location") && stackHasPath(path, pathPlaces)) {
						parseLocation(content);
					} else if (clazz.equals("User")) {
						// A User outside users/Objects is stored but not listed as a search
						// result.
						storeUser(content);
					}
				}
				// Returned to the parser: the map's ID, or its string form when Class or ID is
				// missing.
				if (clazz == null) {
                    dateCreated = content.toString();
				} else if(dateCreated == null) {
					dateCreated = content.toString();
				}
				return dateCreated;
			}

			@Override
			public void onParsingComplete(Object top) {
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.GLOBAL_SEARCH_RESULTS_CHANGED", null);
			}
		});
		try {
			// A rejected parse task is reported with a FAILED broadcast.
			parser.execute(content);
		} catch (RejectedExecutionException ex) {
			onFailure(ex);
		}
	}

	/**
	 * Every user is put in the friends cache; the database write is skipped when the map's ID
	 * equals the signed-in user's ID.
	 */
	protected void storeUser(Map<String, Object> map) {
		mContentManager.get().getCacheManager().putFriend(new UserModel(map));
		if (!mContentManager.get().getUserID().equals(map.get("ID"))) {
			mContentManager.get().getDatabaseManager().storeUserAsync(map);
		}
	}
}
