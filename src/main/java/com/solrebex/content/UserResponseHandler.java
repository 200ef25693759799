/*
 * Parses a user profile response into the content cache and database. Stay maps become guides,
 * split into own and favourite lists by the property of the enclosing list; places, venues, hotels
 * and locations are cached; a User map with UserName becomes the parsed user, one without it a
 * friend. On completion the user cache is set, offline cities are reloaded, the user ID is saved
 * under the login hash and USER_CHANGED is broadcast before guide ID lists are stored. An SSL
 * connect failure with a known user ID loads the user from the database instead.
 */
package com.solrebex.content;

import android.content.SharedPreferences;

import com.solrebex.api.SessionApi;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.HotelModel;
import com.solrebex.models.LocationModel;
import com.solrebex.models.Parser;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;
import com.solrebex.models.VenueModel;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLException;

/** Response handler for user content */
public class UserResponseHandler extends ContentResponseHandler {
	
	/**
	 * Used only by onFailure to choose the database fallback.
	 */
	private String mUserID = null;
	/**
	 * Set by the last User map with a UserName during a parse.
	 */
	private UserModel mParsedUser = null;

	UserResponseHandler(WeakReference<ContentManager> contentManager, String userID) {
		super(contentManager);
		mUserID = userID;
	}

	@Override
	public void onSuccess(String response) {

		parseUser(response);
	}

	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
		// Only a ConnectException caused by an SSLException, with a non-empty user ID, loads from
		// the database; every other failure broadcasts USER_FAILED.
		if (error != null && mUserID != null && mUserID.length() > 0 && error instanceof ConnectException && error.getCause() instanceof SSLException) {
			mContentManager.get().getDatabaseManager().fetchUserContentAsync(mContentManager.get().getCacheManager(), mUserID);
		} else {
			mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.USER_FAILED", null);
		}
	}

	private void parseUser(String response) {
		// Reset so a parse without a named user does not reuse the previous one.
		mParsedUser = null;
		
		final List<String> userGuideIDs = new ArrayList<String>(), favoriteGuideIDs = new ArrayList<String>();
		// Insertion order is kept; a repeated guide ID is added twice to its ID list but keeps one
		// map entry, holding the later model at the first position.
		final Map<String, GuideModel> partialUserGuides = new LinkedHashMap<String, GuideModel>(), partialFavoriteGuides = new LinkedHashMap<String, GuideModel>();
		Parser parser = new Parser(new Parser.StructureHandler() {
			
			@SuppressWarnings("unchecked")
			@Override
			public Object onMapComplete(Stack<Parser.State> listOrDict, Map<String, Object> map) {
				Object parseObject = null;
				Object parseClass = map.get("Class");
				Object parseID = map.get("ID");

				if (parseClass != null && parseID != null) {
					parseObject = parseID;
					if (parseClass.equals("City")) {
						// city entries are ignored here
					} else if (parseClass.equals("Stay")) {
						GuideModel newGuide = new GuideModel(map);
						String guideID = newGuide.getID();
						if (guideID != null && guideID.trim().length() > 0) {
							// The top of the stack is the enclosing list or dictionary; Stay maps
							// under neither Guides nor FavoriteGuides are dropped.
							if (isUserGuide(listOrDict)) {
								userGuideIDs.add(guideID);
								partialUserGuides.put(guideID, newGuide);
							} else if (isFavoriteGuide(listOrDict)) {
								favoriteGuideIDs.add(guideID);
								partialFavoriteGuides.put(guideID, newGuide);
							}
						}
					} else if (parseClass.equals("Place")) {
						mContentManager.get().getCacheManager().putPlace(new PlaceModel(map));
					} else if (parseClass.equals("Venue")) {
						mContentManager.get().getCacheManager().putPlace(new VenueModel(map));
					} else if (parseClass.equals("Hotel")) {
						mContentManager.get().getCacheManager().putPlace(new HotelModel(map));
					} else if (parseClass.equals("Location")) {
						mContentManager.get().getCacheManager().putPlace(new LocationModel(map));
					} else if (parseClass.equals("User")) { 
						if(map.containsKey("UserName")){
							// Non Friends user details
							mParsedUser = new UserModel(map);
							
							// Only a user with a non-empty user name is written to the database.
							if (mParsedUser != null && mParsedUser.getUserName() != null && mParsedUser.getUserName().length() > 0) {
								// stored in db
								ContentManager.getInstance().getDatabaseManager().storeUserAsync(map);
							}					
						}else{
							// Friends user details
							mContentManager.get().getCacheManager().putFriend(new UserModel(map));
						}
						
					} else if (parseClass.equals("Suggestion")) {
						// suggestion entries are ignored here
					}
				} else if (map.containsKey("Error")) {
					parseObject = map;
				}
				return parseObject;
			}
			
			private boolean isUserGuide(Stack<Parser.State> listOrDict) {
				Parser.State parent = listOrDict.peek();
				
				return parent != null && "Guides".equals(parent.getBoundToPropertyName());
			}

			private boolean isFavoriteGuide(Stack<Parser.State> listOrDict) {
				Parser.State parent = listOrDict.peek();
				
				return parent != null && "FavoriteGuides".equals(parent.getBoundToPropertyName());
			}
			
			@Override
			public void onParsingComplete(Object root) {
				
				// The user is read back from the cache afterwards, so what follows depends on what
				// setUserCache keeps when mParsedUser is null.
				mContentManager.get().getCacheManager().setUserCache(mParsedUser, partialUserGuides, partialFavoriteGuides);
				
				UserModel parsedUser = mContentManager.get().getCacheManager().getUser();
				if (parsedUser != null) {
					// Each offline city is loaded with a blocking database call on this thread.
					for (String cityID: mContentManager.get().getOfflinedCityIDs()) {
						
						CityModel city = mContentManager.get().getDatabaseManager().getCityBlocking(cityID);
						if (city != null) {
							mContentManager.get().getCacheManager().putCity(city);
						}
					}

					SharedPreferences.Editor preferences = mContentManager.get().getSharedPreferences().edit();
					// Maps the login hash to the user ID; commit writes synchronously.
					preferences.putString(SessionApi.getLoginHash(mContentManager.get().getContext()), parsedUser.getID());
					preferences.commit();

					String userID = parsedUser.getID(); 
					
					mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.USER_CHANGED", userID);					
					// Empty lists, or a missing user ID, skip the database update.
					if (!userGuideIDs.isEmpty() && userID != null && userID.length() > 0) {
						mContentManager.get().getDatabaseManager().storeUpdateUserGuideIDsAsync(userID, userGuideIDs);
					}
					if (!favoriteGuideIDs.isEmpty() && userID != null && userID.length() > 0) {
						mContentManager.get().getDatabaseManager().storeUpdateUserFavoriteGuideIDsAsync(userID, favoriteGuideIDs);
					}
				}
			}
		});
		// If execution is rejected, the user cache is not touched and the failure is reported.
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
	}
}
