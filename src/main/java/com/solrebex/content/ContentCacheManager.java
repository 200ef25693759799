/*
 * Holds, in memory, the models the app has fetched: cities, categories, places, images, comments,
 * ratings, partners, sub-brands, invites, the current user, and guides. Guides sit in per-kind
 * maps, split into complete guides and partial (metadata-only) guides. Every method is
 * synchronized on this one instance, so all threads share one lock; most list getters hand back
 * fresh copies, but a few return the live collection. Guide lookups walk the requested GuideCache
 * kinds in the order given, and some methods call back into the ContentManager singleton to
 * resolve cities, guides or offlined city IDs. broadcastChange sends local Intents so listeners
 * can react to a change.
 */
package com.solrebex.content;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrebex.Utils;
import com.solrebex.editing.EditOperation;
import com.solrebex.models.BaseModel;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.DiscoverModel;
import com.solrebex.models.FacetTermModel;
import com.solrebex.models.GuideGroupingModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.InviteModel;
import com.solrebex.models.PartnerModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.SearchSuggestionModel;
import com.solrebex.models.SubBrandModel;
import com.solrebex.models.UserModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContentCacheManager {

	private static final String TAG = "ContentCacheManager";

	//
	// GUIDE CACHES
	//

	public enum GuideCache {
		/**
		 * Picks which per-kind map a guide call works on. FAVORITE has no complete-guide map, so
		 * putCompleteGuide and getCompleteGuide do nothing for it; HOT is ignored by
		 * getPartialGuidesForCity, and FEATURED is ignored by getPartialGuidesForAllCities.
		 */
		FEATURED,
		USER,
		FAVORITE, 
		HOT
	}
	

	//
	// API CACHE
	//

	private List<CategoryModel> mCategories = new ArrayList<>();

	/**
	 * Keyed by city ID. purgeAllCache clears it, but purgeCityCache does not, so city models
	 * outlive a purge of the per-city place and guide detail.
	 */
	private final Map<String, CityModel> mCities = new HashMap<>();
	
	/** City IDs that we know contain offline divergences from their server
	 *  definitions */
	private final Set<String> mOfflinedCitiesDiffer = new HashSet<>();
	
	/**
	 * Keyed by the facet term's own ID; putting a term with an existing ID replaces the earlier
	 * one.
	 */
	private final Map<String, FacetTermModel> mFacetTerms = new HashMap<>(); 
	
	/**
	 * Keyed by grouping ID. updateGuideGroupingWithGuide fills each grouping's guide list from
	 * guides cached elsewhere.
	 */
	private final Map<String, GuideGroupingModel> mGuideGroupings = new HashMap<>();

	// these are calls that depend on user ID:
	private UserModel mUser = null;

	// only calls for entire guide
	private final Map<String, GuideModel> mCompleteUserGuides = new HashMap<>();

	// full guides
	private final Map<String, GuideModel> mCompleteHotGuides = new HashMap<>();

	// result sets without guide details (no place details)
	// guide ID -> metadata
	private final Map<String, GuideModel> mPartialHotGuides = new LinkedHashMap<>();
	/**
	 * Partial user and favorite guides are replaced wholesale by setUserCache, through
	 * setPartialGuides, which clears before copying.
	 */
	private final Map<String, GuideModel> mPartialUserGuides = new HashMap<>();
	private final Map<String, GuideModel> mPartialFavoriteGuides = new HashMap<>();
	
	// discover content 
	// (caches the DiscoverModels as well as partial Guides in the discover 
	//		content)
	private final Map<String,DiscoverModel> mDiscoverContent = new LinkedHashMap<>();
	/**
	 * Kept apart from the four partial guide maps, so getAnyGuide, getPartialGuide and the
	 * per-city getters never see discover guides; only getPartialDiscoverGuides reads it.
	 */
	private final Map<String, GuideModel> mPartialDiscoverGuides = new HashMap<>();


	// invite content
	private final List<InviteModel> mPendingInvites = new ArrayList<>();
	/**
	 * Guide ID to the IDs of users invited to it. It is a list, so inviting the same user twice
	 * stores the ID twice.
	 */
	private final Map<String, ArrayList<String>> mSentInvites = new HashMap<>();

	private final List<UserModel> mUserConnections = new ArrayList<>();
	
	/**
	 * Keyed by comment ID; getCommentsForPlace reaches entries only through the comment IDs listed
	 * on a cached place.
	 */
	private final Map<String, CommentRatingModel> mComments = new HashMap<>();
	
	/** Complete featured guides */
	private final Map<String, GuideModel> mCompleteFeaturedGuides = new HashMap<>();
	/** Partial featured guides */
	private final Map<String, GuideModel> mPartialFeaturedGuides = new LinkedHashMap<>();
	
	private final Map<String, ImageModel> mImages = new HashMap<>();
	private final Map<String, PlaceModel> mPlaces = new HashMap<>();
	private final Map<String, UserModel> mFriends = new HashMap<>();
	
	/**
	 * Keyed by rating ID, not by place, so getRatingsForPlace must scan every value to find a
	 * place's ratings.
	 */
	private final Map<String, CommentRatingModel> mRatings = new HashMap<>();
	
	// guide ID to places
	private final Map<String, Set<String>> mUserGuidesTypePlaceIDs = new HashMap<>();
	/**
	 * Prefix for marker keys stored in mUserGuidesTypePlaceIDs next to real guide IDs. For city
	 * "c1" the key is this prefix followed directly by "c1", and its value is an empty set, so it
	 * never matches a type-place lookup.
	 */
	private final String USER_GUIDES_ALREADY_FETCHED_PREFIX = "USER_GUIDES_ALREADY_FETCHED_PREFIX";
	
	//
	// VOLATILE CACHES
	//

	private final Set<PlaceModel> mRecommendedPlaces = new LinkedHashSet<>();

	/**
	 * Search and find result sets are LinkedHashSets, so they keep insertion order and drop
	 * repeats as judged by the model's equals and hashCode. The List-based results below keep
	 * duplicates.
	 */
	private final Set<PlaceModel> mPlaceSearchResults = new LinkedHashSet<>();

	private final Set<PlaceModel> mAddressSearchResults = new LinkedHashSet<>();

	private final Set<GuideModel> mGuideSearchResults = new LinkedHashSet<>();

	private final List<UserModel> mUserSearchResults = new ArrayList<>();

	private final List<BaseModel> mGlobalSearchResults = new ArrayList<>();
	
	private final List<SearchSuggestionModel> mSearchSuggestionResults = new ArrayList<>();

	
	//
	// Find caches
	//
	
	private final Set<PlaceModel> mPlaceFindResults = new LinkedHashSet<>();
	private final Set<PlaceModel> mAddressFindResults = new LinkedHashSet<>();
	private final Set<GuideModel> mGuideFindResults = new LinkedHashSet<>();
	private final Set<PlaceModel> mTopPlaceFindResults = new LinkedHashSet<>();
	
	
	
	// temp user local cache
	// CityID To GuideID
	private final Map<String, String> mSelectedGuideIDs = new HashMap<>();
	
	/**
	 * Null when the constructor got no Context; broadcastChange then builds the Intent but sends
	 * nothing.
	 */
	private LocalBroadcastManager mBroadcastManager = null;
	
	/**
	 * Both lists are replaced by reference in setPartners and setSubBrands, and then appended to
	 * in place by addPartner and addSubBrand.
	 */
	private List<PartnerModel> mPartners = new ArrayList<>();
	private List<SubBrandModel> mSubBrands = new ArrayList<>();
	
	/** Constructor 
	 * 
	 * @param context The context is optional. Pass it in for message passing
	 */
	public ContentCacheManager (Context context) {
		mBroadcastManager = (context != null) ? LocalBroadcastManager.getInstance (context) : null;
	}

	
	/** Broadcast the change to interested listeners.
	 * @param broadcastEvent The model event
	 * @param objectID The objectID value in the message
	 * @param cityIDHint Hint about the objectID, if known 
	 */
	public void broadcastChange (String broadcastEvent, String objectID, 
							     String cityIDHint) {
		// The event string becomes the Intent action, and each extra is attached only when its
		// value is non-null, so receivers must handle a missing ID or city ID.
		Intent intent = new Intent (broadcastEvent);
		if (objectID != null) {
			intent.putExtra ("com.solrebex.content.ID", objectID);
		}
		if (cityIDHint != null) {
			intent.putExtra ("com.solrebex.content.CITY_ID", cityIDHint);
		}
		if (mBroadcastManager != null) {
			mBroadcastManager.sendBroadcast (intent);
		}
	}
	
	/** Convenience. See method broadcastChange(String, String, String) for details */
	public void broadcastChange (String broadcastEvent, String cityID) {
		// The second argument goes out as the object ID extra, not as the city hint, so these
		// broadcasts carry no CITY_ID extra.
		this.broadcastChange (broadcastEvent, cityID, null);
	}
	
	/**
	 * Clears most caches, but partners, sub-brands, discover content and the volatile search
	 * results (place, address, guide, user, global and suggestions) survive it.
	 */
	public synchronized void purgeAllCache ( ) {
		purgeCategories ( );
		// Sets the user to null and swaps the partial USER and FAVORITE maps for empty ones,
		// logging both through setPartialGuides.
		purgeUserCache ( );

		purgeCompleteGuidesCache (GuideCache.USER);
		purgeCompleteGuidesCache (GuideCache.HOT);
		purgePartialGuidesCache (GuideCache.HOT);
		purgePartialGuidesCache (GuideCache.FAVORITE);

		// Besides places, images, comments and ratings, this also drops both FEATURED guide maps,
		// the type-place sets with their fetched-city markers, and the recommended places.
		purgeCityCache ( );
		purgeUserConnectionCache ( );

		// Cities are cleared here and not in purgeCityCache, so a city-only purge keeps the city
		// models.
		mCities.clear ( );
		mOfflinedCitiesDiffer.clear ( );
		mPendingInvites.clear ( );
		mSentInvites.clear ( );
		mFacetTerms.clear ( );
		mFriends.clear ( );
		mSelectedGuideIDs.clear ( );
		mGuideGroupings.clear ();

		purgeAllFindResults ( );

	}
	public synchronized void purgeCategories ( ) {
		mCategories.clear ( );
	}
	
	public synchronized void purgePartners ( ) {
		mPartners.clear ( );
		mSubBrands.clear ( );
	}

	/**
	 * does not clear place search results and city search results
	 */
	private synchronized void purgeUserCache ( ) {
		// Empty maps are passed rather than null because setPartialGuides calls putAll and size on
		// them.
		setUserCache ( null, new LinkedHashMap<String, GuideModel> ( ),
				new LinkedHashMap<String, GuideModel> ( ) );
	}

	/**
	 *
	 * @param user The current user
	 * @param nonCachedUserGuides Map of GuideId - GuideModel
	 * @param nonCachedFavoriteGuides Map of GuideId - GuideModel
	 */
	public synchronized void setUserCache (UserModel user,
			Map<String, GuideModel> nonCachedUserGuides,
			Map<String, GuideModel> nonCachedFavoriteGuides) {
		// The user is stored first. Each partial map is then cleared and refilled, so a guide
		// missing from the new map drops out of the cache.
		setUser (user);
		// set all user guides into the cache as metadata only
		setPartialGuides (nonCachedUserGuides, GuideCache.USER);
		// now do likewise for the favorite guides
		setPartialGuides (nonCachedFavoriteGuides, GuideCache.FAVORITE);
	}

	/**
	 * The kind name is padded to eight characters for the log. HOT logs as five spaces followed by
	 * "HOT complete purged", and FAVORITE, which has no complete map here, is only logged.
	 */
	synchronized void purgeCompleteGuidesCache (GuideCache type) {
		switch (type) {
		case FEATURED:
			mCompleteFeaturedGuides.clear ( );
			break;
		case HOT:
			mCompleteHotGuides.clear ( );
			break;
		case USER:
			mCompleteUserGuides.clear ( );
			break;
		default:
			break;
		}
		Utils.i (TAG,
				 String.format (Locale.US, "%8s", type.toString ( )) + 
				 " complete purged");
	}

	synchronized void purgePartialGuidesCache (GuideCache type) {
		switch (type) {
		case FEATURED:
			mPartialFeaturedGuides.clear ( );
			break;
		case USER:
			mPartialUserGuides.clear ( );
			break;
		case HOT:
			mPartialHotGuides.clear ( );
			break;
		case FAVORITE:
			mPartialFavoriteGuides.clear ( );
			break;
		default:
			break;
		}
		Utils.i (TAG,
				 String.format (Locale.US, "%8s", type.toString ( )) + 
				 "  partial purged");
	}
	
	/**
	 * purgeAllCache never calls this, so discover items and discover guides stay until it is
	 * called directly.
	 */
	synchronized void purgeDiscoverContent ( ) {
		mDiscoverContent.clear ( );
		mPartialDiscoverGuides.clear ( );
	}

	public synchronized void purgeCityCache ( ) {
		mComments.clear ( );
		purgePartialGuidesCache (GuideCache.FEATURED);
		purgeCompleteGuidesCache (GuideCache.FEATURED);
		mImages.clear ( );
		mPlaces.clear ( );
		mRatings.clear ( );
		mUserGuidesTypePlaceIDs.clear ( );
		mGuideGroupings.clear ( );
		mRecommendedPlaces.clear ();
	}

	synchronized void purgeUserConnectionCache ( ) {
		mUserConnections.clear ( );
	}

	/**
	 * Returns the live set, not a copy; changes made through it alter the cache, and callers
	 * iterate it outside this object's lock.
	 */
	synchronized Set<String> getOfflinedCitiesThatDiffer ( ) {
		return mOfflinedCitiesDiffer;
	}
	
	synchronized void addOfflinedCityDiffers (String cityID) {
		mOfflinedCitiesDiffer.add (cityID);
	}
	
	synchronized void removeOfflinedCityDiffers (String cityID) {
		mOfflinedCitiesDiffer.remove (cityID);
	}
	
	synchronized void clearOfflinedCitiesDiffer ( ) {
		mOfflinedCitiesDiffer.clear ();
	}
	
	synchronized boolean doesOfflinedCityDiffer (String cityID) {
		return (mOfflinedCitiesDiffer.contains (cityID));
	}

	//
	// setters
	//

	public synchronized void setCategories (List<CategoryModel> categories) {
		// Stores the caller's list itself, so addCategory appends to that same list. A null list
		// would make addCategory, getCategories and getCategory throw.
		mCategories = categories;
	}
	
	public synchronized void addCategory (CategoryModel category) {
		mCategories.add (category);
	}

	public synchronized void putFriend (UserModel friend) {
		// A friend is keyed by its ID, so a later friend with the same ID replaces the earlier
		// one.
		mFriends.put (friend.getID ( ), friend);
	}

	public synchronized void putCity (CityModel city) {
		mCities.put (city.getID ( ), city);
	}

	public synchronized void putCities (Map<String, CityModel> cities) {
		// Merges rather than replaces: cities in the argument overwrite entries with the same ID,
		// and all other cached cities stay.
		mCities.putAll (cities);
	}

	public synchronized void putFacetTerm (FacetTermModel facetTerm) {
		mFacetTerms.put (facetTerm.getID ( ), facetTerm);
	}
	
	public synchronized void setPartners (List<PartnerModel> partners) {
		mPartners = partners;
	}
	
	public synchronized void addPartner (PartnerModel partner) {
		mPartners.add (partner);
	}
	
	public synchronized void setSubBrands (List<SubBrandModel> subBrands) {
		// Stores the caller's list. addSubBrand then appends to it, and a null list would make
		// the add and get methods throw.
		mSubBrands = subBrands;
	}
	
	public synchronized void addSubBrand (SubBrandModel subBrand) {
		mSubBrands.add (subBrand);
	}

	public synchronized void putGuideGrouping (GuideGroupingModel guideGrouping) {
		mGuideGroupings.put (guideGrouping.getID(), guideGrouping);
	}

	public synchronized void putDiscoverContent(DiscoverModel discoverContent){

		// Keyed by type and title joined with a colon, e.g. type "guide" and title "Top" give
		// "guide:Top". Re-putting the same pair replaces the value but keeps its original slot in
		// the LinkedHashMap order.
		mDiscoverContent.put(discoverContent.getType() + ":" +
							 	 discoverContent.getTitle(),
							 discoverContent);
	}

	public synchronized void putPartialDiscoverGuide(GuideModel guide){
		// A null guide is ignored rather than stored.
		if (guide != null){
			mPartialDiscoverGuides.put(guide.getID(), guide);
		}

	}

	/**
	 * Rebuilds the guide list of each grouping named by the city, using guides resolved through
	 * ContentManager. Groupings the city lists but this cache lacks are skipped, and nothing
	 * happens when the city is unknown or no groupings are cached.
	 */
	public synchronized void updateGuideGroupingWithGuide (String cityID){

		// The city comes from the ContentManager singleton, not from mCities, so a city known
		// there but not cached here is still processed.
		CityModel city = ContentManager.getInstance().getCity(cityID);
		if (city != null && mGuideGroupings != null && mGuideGroupings.size() > 0 && city!= null) {
			List <String> guideGroupingIDs = city.getGuideGroupingIDs ();
			List <GuideModel> guideList = new ArrayList<> ();

			for (String guideGroupingID : guideGroupingIDs) {
				GuideGroupingModel guideGrouping = mGuideGroupings.get (guideGroupingID);
				if (guideGrouping != null) {
					// A new list is made for each grouping so that no two groupings share one
					// list. Guide IDs that ContentManager cannot resolve are left out.
					guideList = new ArrayList<>();
					for (String guideID : guideGrouping.getGuideIDs()) {
						GuideModel guide = ContentManager.getInstance().getAnyGuide (guideID);
						if (guide != null) guideList.add(guide);
					}
					guideGrouping.setGuideLists(guideList);
				}
			}
		}
	}

	/**
	 * Replaces the chosen partial map with the contents of the argument, which must not be null
	 * since putAll and size are called on it. The map itself is not kept, only its entries.
	 */
	public synchronized void setPartialGuides (Map<String, GuideModel> map,
			GuideCache type) {
		switch (type) {
		case FEATURED:
			mPartialFeaturedGuides.clear ( );
			mPartialFeaturedGuides.putAll (map);
			break;
		case USER:
			mPartialUserGuides.clear ( );
			mPartialUserGuides.putAll (map);
			break;
		case HOT:
			mPartialHotGuides.clear ( );
			mPartialHotGuides.putAll (map);
			break;
		case FAVORITE:
			mPartialFavoriteGuides.clear ( );
			mPartialFavoriteGuides.putAll (map);
			break;
		default:
			break;
		}
		Utils.i (TAG,
				 String.format (Locale.US, "%8s", type.toString ( )) + 
				 "  partial guides set : " + map.size ( ));
	}


	/**
	 * Unlike setPartialGuides, this merges: existing guides stay, and guides with the same ID are
	 * overwritten.
	 */
	public synchronized  void putPartialGuides (Map<String, GuideModel> map,
							GuideCache type) {
		switch (type) {
			case FEATURED:
				mPartialFeaturedGuides.putAll (map);
				break;
			case USER:
				mPartialUserGuides.putAll (map);
				break;
			case HOT:
				mPartialHotGuides.putAll (map);
				break;
			case FAVORITE:
				mPartialFavoriteGuides.putAll (map);
				break;
			default:
				break;
		}
		Utils.i (TAG,
				String.format (Locale.US, "%8s", type.toString ( )) +
						"  partial guides added: " + map.size ( ));
	}

	/**
	 * The guide must be non-null, since its ID is read both for the key and for the log.
	 */
	public synchronized void putPartialGuide (GuideModel guide,
			GuideCache type) {
		switch (type) {
		case FEATURED:
			mPartialFeaturedGuides.put (guide.getID ( ), guide);
			break;
		case USER:
			mPartialUserGuides.put (guide.getID ( ), guide);
			break;
		case HOT:
			mPartialHotGuides.put (guide.getID ( ), guide);
			break;
		case FAVORITE:
			mPartialFavoriteGuides.put (guide.getID ( ), guide);
			break;
		default:
			break;
		}
		Utils.i (TAG,
				 String.format (Locale.US, "%8s", type.toString ( )) + 
				 "  partial guide added: " + guide.getID ( ));
	}

	/**
	 * FAVORITE falls to the default branch, so a complete favorite guide is not stored anywhere
	 * and is only logged.
	 */
	public synchronized void putCompleteGuide (GuideModel guide,
			GuideCache type) {
		switch (type) {
		case FEATURED:
			mCompleteFeaturedGuides.put (guide.getID ( ), guide);
			break;
		case USER:
			mCompleteUserGuides.put (guide.getID ( ), guide);
			break;
		case HOT:
			mCompleteHotGuides.put (guide.getID ( ), guide);
			break;
		default:
			break;
		}
		Utils.i (TAG,
				 String.format (Locale.US, "%8s", type.toString ( )) + 
				 " complete guide added: " + guide.getID ( ));
	}
	
	/**
	 * Clears and then refills from the argument, so the result is exactly the given places, minus
	 * any the set sees as duplicates.
	 */
	public synchronized void setRecommendedPlaces (Set<PlaceModel> places) {
		mRecommendedPlaces.clear ();
		mRecommendedPlaces. addAll (places);
	}

	public synchronized void putImage (ImageModel image) {
		mImages.put (image.getID ( ), image);
	}

	public synchronized void putPlace (PlaceModel place) {
		mPlaces.put (place.getID ( ), place);
	}

	public synchronized void putComment (CommentRatingModel comment) {
		mComments.put (comment.getID ( ), comment);
	}

	public synchronized void putRating (CommentRatingModel rating) {
		mRatings.put (rating.getID ( ), rating);
	}

	public synchronized void clearPlaceSearchResults ( ) {
		mPlaceSearchResults.clear ( );
	}

	public synchronized void addToPlaceSearchResults (PlaceModel place) {
		mPlaceSearchResults.add (place);
	}

	public synchronized void clearAddressSearchResults ( ) {
		mAddressSearchResults.clear ( );
	}

	public synchronized void addToAddressSearchResults (PlaceModel place) {
		mAddressSearchResults.add (place);
	}

	public synchronized void clearGuideSearchResults ( ) {
		mGuideSearchResults.clear ( );
	}

	public synchronized void addToGuideSearchResults (GuideModel guide) {
		mGuideSearchResults.add (guide);
	}

	public synchronized void clearUserSearchResults ( ) {
		mUserSearchResults.clear ( );
	}

	/**
	 * Copies the elements, so later changes to the caller's list do not reach the cache.
	 */
	public synchronized void setUserSearchResults (List<UserModel> users) {
		mUserSearchResults.clear ( );
		mUserSearchResults.addAll (users);
	}

	public synchronized void clearPendingInvites ( ) {
		mPendingInvites.clear ( );
	}

	public synchronized void addPendingInvite (InviteModel invite) {
		mPendingInvites.add (invite);
	}

	public synchronized void clearUserConnections ( ) {
		mUserConnections.clear ( );
	}

	public synchronized void setUserConnections (List<UserModel> userConnections) {
		mUserConnections.clear ( );
		mUserConnections.addAll (userConnections);
	}
	
	public synchronized void clearRecommendedPlaces ( ) {
		mRecommendedPlaces.clear ( );
	}

	public synchronized void addToRecommendedPlaces (PlaceModel place) {
		mRecommendedPlaces.add (place);
	}
	
	public synchronized void setSuggestionResults (List<SearchSuggestionModel> suggestions) {
		mSearchSuggestionResults.clear ( );
		mSearchSuggestionResults.addAll (suggestions);
	}

	public synchronized void clearSearchSuggestionResults ( ) {
		mSearchSuggestionResults.clear ( );
	}
	
	/**
	 * Clears all four find sets; the search result sets are separate and stay.
	 */
	public synchronized void purgeAllFindResults ( ) {
		mPlaceFindResults.clear ( );
		mAddressFindResults.clear ( );
		mTopPlaceFindResults.clear ( );
		mGuideFindResults.clear ( );
	}

	public synchronized void addToPlaceFindResults (PlaceModel place) {
		mPlaceFindResults.add (place);
	}

	/**
	 * The set is copied into a list in insertion order before capping, so the cap keeps the
	 * earliest-added places.
	 */
	public synchronized List<PlaceModel> getPlaceFindResults (int limit) {
		return this.getLimitedPlaces (new ArrayList<> (mPlaceFindResults),
									  limit);
	}

	public synchronized void addToAddressFindResults (PlaceModel place) {
		mAddressFindResults.add (place);
	}

	public synchronized List<PlaceModel> getAddressFindResults (int limit) {
		return this.getLimitedPlaces (new ArrayList<> (mAddressFindResults),
									  limit);
	}

	public synchronized void addToGuideFindResults (GuideModel guide) {
		mGuideFindResults.add (guide);
	}

	/**
	 * A limit of zero or less means no cap. With 5 guides and a limit of 3, the first three in
	 * insertion order are returned.
	 */
	public synchronized List<GuideModel> getGuideFindResults (int limit) {
		List <GuideModel> allGuideList = new ArrayList<> (mGuideFindResults);
		if (limit <= 0 || allGuideList == null || allGuideList.size() <= limit)
			return allGuideList;
		List <GuideModel> limitedList = new ArrayList <> ();
		for (GuideModel model : allGuideList) {
			// The size is checked before each add, so the list stops at exactly limit entries.
			if (limitedList.size() >= limit) break;
			limitedList.add (model);
		}
		return limitedList;
	}

	public synchronized void addToTopPlaceFindResults (PlaceModel place) {
		mTopPlaceFindResults.add (place);
	}

	public synchronized List<PlaceModel> getTopPlaceFindResults (int limit) {
		return this.getLimitedPlaces (new ArrayList<> (mTopPlaceFindResults),
									  limit);
	}

	/** Helper method to create a limited place list, given a larger given list
	 */
	synchronized List<PlaceModel> getLimitedPlaces (ArrayList<PlaceModel> uncappedPlaceList,
					   int limit) {
		// When no cap is needed, the given list itself is returned; callers here always pass a
		// fresh copy, so the cache is not exposed.
		if (limit <= 0 || uncappedPlaceList == null ||
			uncappedPlaceList.size() <= limit) return uncappedPlaceList;
		List <PlaceModel> limitedList = new ArrayList <> ();
		for (PlaceModel place : uncappedPlaceList) {
			// Adding before checking caps at limit: with 4 places and a limit of 2, p1 makes size
			// 1, p2 makes size 2, and the loop breaks.
			limitedList.add (place);
			if (limitedList.size() >= limit) break;
		}		
		return limitedList;
	}
	
	public synchronized void clearGlobalSearch ( ) {
		mGlobalSearchResults.clear ( );
	}

	public synchronized void addToGlobalSearchResults (BaseModel object) {
		mGlobalSearchResults.add (object);
	}

	//
	// getters
	//

	public synchronized boolean hasCity (String cityID) {
		return mCities.containsKey (cityID);
	}

	public synchronized UserModel getUser ( ) {
		return mUser;
	}
	
	public synchronized List<CategoryModel> getCategories ( ) {
		// A copy, so callers can change the list without touching the cache.
		return new ArrayList<> (mCategories);
	}

	public synchronized UserModel getFriend (String userID) {
		return mFriends.get (userID);
	}

	public synchronized CityModel getCity (String cityID) {
		return mCities.get (cityID);
	}

	public synchronized FacetTermModel getFacetTerm (String facetTermID) {
		return mFacetTerms.get (facetTermID);
	}
	
	public synchronized List<PartnerModel> getPartners ( ) {
		return new ArrayList<> (mPartners);
	}
	
	public synchronized List<SubBrandModel> getSubBrands ( ) {
		return new ArrayList<> (mSubBrands);
	}
	
	public synchronized GuideGroupingModel getguideGrouping (String guideGroupingID) {
		return mGuideGroupings.get (guideGroupingID);
	}
	
	public synchronized List<PlaceModel> getRecommendedPlaces ( ) {
			return new ArrayList<>(mRecommendedPlaces);
	}

	public synchronized List<SearchSuggestionModel> getSearchSuggestions ( ) {
		return new ArrayList<>(mSearchSuggestionResults);
	}



	/**
	 * The result has the same length and order as the input; an ID with no cached city yields a
	 * null entry rather than being skipped.
	 */
	public synchronized List<CityModel> getSelectedCities (List<String> cityIDs) {
		List<CityModel> cities = new ArrayList<> ( );

		for (String cityID : cityIDs) {
			cities.add (mCities.get (cityID));
		}

		return cities;
	}

	/**
	 * Searches complete guides across all given kinds first, then partial ones. With kinds USER
	 * and FEATURED, a guide that is partial in USER but complete in FEATURED is returned from the
	 * complete FEATURED map.
	 */
	public synchronized GuideModel getAnyGuide (String guideID,
			GuideCache... types) {
		GuideModel guide = getCompleteGuide (guideID, types);
		if (guide == null) {
			guide = getPartialGuide (guideID, types);
		}
		return guide;
	}

	/**
	 * Kinds are tried in the order given and the first map holding the ID wins. With no kinds, the
	 * result is null.
	 */
	public synchronized GuideModel getPartialGuide (String guideID,
			GuideCache... types) {
		for (GuideCache type : types) {
			if (type == GuideCache.FEATURED &&
				mPartialFeaturedGuides.containsKey (guideID)) {
				return mPartialFeaturedGuides.get (guideID);
			}
			else if (type == GuideCache.USER &&
					 mPartialUserGuides.containsKey (guideID)) {
				return mPartialUserGuides.get (guideID);
			}
			else if (type == GuideCache.HOT &&
					 mPartialHotGuides.containsKey (guideID)) {
				return mPartialHotGuides.get (guideID);
			}
			else if (type == GuideCache.FAVORITE &&
					 mPartialFavoriteGuides.containsKey (guideID)) {
				return mPartialFavoriteGuides.get (guideID);
			}
		}
		return null;
	}

	/**
	 * Missing IDs put null into the list at their position instead of being dropped.
	 */
	public synchronized List<GuideModel> getPartialDiscoverGuides
											(List<String> guideIDs) {

			List <GuideModel> guides = new ArrayList<> ( );

			for (String guideID : guideIDs) {
				guides.add (mPartialDiscoverGuides.get(guideID));
			}

			return guides;
	}

	/**
	 * Only FEATURED, USER and HOT have complete maps; a FAVORITE kind is passed over.
	 */
	public synchronized GuideModel getCompleteGuide (String guideID,
			GuideCache... types) {
		for (GuideCache type : types) {
			if (type == GuideCache.FEATURED &&
				mCompleteFeaturedGuides.containsKey (guideID)) {
				return mCompleteFeaturedGuides.get (guideID);
			}
			else if (type == GuideCache.USER &&
					 mCompleteUserGuides.containsKey (guideID)) {
				return mCompleteUserGuides.get (guideID);
			}
			else if (type == GuideCache.HOT &&
					 mCompleteHotGuides.containsKey (guideID)) {
				return mCompleteHotGuides.get (guideID);
			}
		}
		return null;
	}

	/**
	 * Matches on the guide's city ID with cityID as the receiver, so cityID must be non-null and
	 * guides with a null city ID never match. HOT is not handled and yields an empty list.
	 */
	public synchronized List<GuideModel> getPartialGuidesForCity (String cityID,
			GuideCache type) {
		List<GuideModel> guides = new ArrayList<> ( );

		Collection<GuideModel> values = null;
		switch (type) {
		case FEATURED:
			values = mPartialFeaturedGuides.values ( );
			break;
		case USER:
			values = mPartialUserGuides.values ( );
			break;
		case FAVORITE:
			values = mPartialFavoriteGuides.values ( );
			break;
		default:
			break;

		}

		if (values != null) {
			for (GuideModel guide : values) {
				if (cityID.equals (guide.getCityID ( ))) {
					guides.add (guide);
				}
			}
		}

		return guides;
	}

	/**
	 * Walks the user's favorite guide IDs, not the FAVORITE map, so the result follows the user's
	 * favorite order. Only the partial FAVORITE map can match, since FAVORITE has no complete map;
	 * with no user, the list is empty.
	 */
	public synchronized List<GuideModel> getPartialFavoriteGuidesForCity (
			String cityID) {
		List<GuideModel> guides = new ArrayList<> ( );

		if (mUser != null) {
			for (String favoriteID : mUser.getFavoriteGuideIDs ( )) {
				GuideModel guide = getAnyGuide (favoriteID,
						GuideCache.FAVORITE);
				if (guide != null && cityID.equals (guide.getCityID ( ))) {
					guides.add (guide);
				}
			}
		}

		return guides;
	}

	/**
	 * Unlike getPartialFavoriteGuidesForCity, this also finds favorites held only in the FEATURED
	 * maps, and it stops at the first match in the city.
	 */
	public synchronized boolean hasFavoriteGuides (String cityID) {
		if (mUser != null) {
			for (String favoriteID : mUser.getFavoriteGuideIDs ( )) {
				GuideModel guide = getAnyGuide (favoriteID,
						GuideCache.FAVORITE,
						GuideCache.FEATURED);
				if (guide != null && cityID.equals (guide.getCityID ( ))) {
					return true;
				}
			}
		}
		return false;

	}

	public synchronized boolean isFavoriteGuide (String guideID) {
		if (mUser != null) {
			return mUser.getFavoriteGuideIDs ( ).contains (guideID);
		}
		return false;

	}

	/**
	 * FEATURED is not handled and yields an empty list. The values are copied, so the returned
	 * list does not track the map.
	 */
	protected synchronized List<GuideModel> getPartialGuidesForAllCities (
			GuideCache type) {
		List<GuideModel> guides = new ArrayList<> ( );

		Collection<GuideModel> values = null;
		switch (type) {
		case USER:
			values = mPartialUserGuides.values ( );
			break;
		case HOT:
			values = mPartialHotGuides.values ( );
			break;
		case FAVORITE:
			values = mPartialFavoriteGuides.values ( );
			break;
		default:
			break;
		}

		if (values != null) {
			for (GuideModel guide : values) {
				guides.add (guide);
			}
		}

		return guides;
	}

	protected synchronized List<DiscoverModel> getPartialDiscoverContentForAllCities(){

		// Items come back in the order their type and title keys were first put.
		Collection<DiscoverModel> values = mDiscoverContent.values();
		List <DiscoverModel> discoverItems = new ArrayList<>();

		for(DiscoverModel discover:values){

			// update the reference to the guide inside of the discover item
			discover.updateStayContent();

			discoverItems.add(discover);

		}

		return discoverItems;
	}

	public synchronized ImageModel getImage (String imageID) {
		return mImages.get (imageID);
	}

	public synchronized PlaceModel getPlace (String placeID) {
		return mPlaces.get (placeID);
	}

	/**
	 * Searches FEATURED, USER and FAVORITE guides but not HOT. Traveler IDs are resolved only
	 * through the friend map, so travelers who are not cached friends are left out.
	 */
	public synchronized List<UserModel> getTravelers (String guideID) {
		List<UserModel> travelers = new ArrayList<> ( );

		GuideModel guide = getAnyGuide (guideID, GuideCache.FEATURED,
				GuideCache.USER, GuideCache.FAVORITE);
		if (guide != null) {

			for (String userID : guide.getTravelerIDs ( )) {
				UserModel traveler = getFriend (userID);

				if (traveler != null) {
					travelers.add (traveler);
				}
			}
		}
		return travelers;
	}

	/** Get all of the cities that are offlined or are the user's cities
	 */
	public synchronized List<CityModel> getOfflinedAndUserCities ( ) {
		// Only users with a signed-in UserModel get cities. The union goes through a HashSet, so a
		// city that is both offlined and the user's appears once, and the result order follows the
		// set, not either source.
		List<CityModel> cities = new ArrayList<> ( );
		if (mUser != null) {
			//take the union of offlined city IDs and user's city IDs
			Set<String> citySet = new HashSet <> ();
			citySet.addAll (mUser.getCityIDs());
			citySet.addAll (ContentManager.getInstance().getOfflinedCityIDs());
			for (String cityID : citySet) {
				// IDs with no entry in mCities are skipped silently; only a key mapped to null is
				// logged.
				if (mCities.containsKey (cityID)) {
					CityModel city = mCities.get (cityID);
					if (city != null) {
						cities.add (city);
					} else {
						Utils.d (TAG, "Error: city cache contained null entry " +
										 "for " + cityID);
					}
				}
			}
		}
		return cities;
	}

	
	public synchronized boolean isUserCity (String cityID) {
		if (mUser != null) {
			return mUser.getCityIDs().contains (cityID);
		}
		return false;
	}

	/**
	 * The order follows HashMap iteration, which is unspecified.
	 */
	public synchronized List<CityModel> getAllCities ( ) {
		List<CityModel> cities = new ArrayList<> ( );

		cities.addAll (mCities.values ( ));

		return cities;
	}

	/**
	 * Consults only the partial USER map. For a city with partial user guides {g1}, asking about
	 * g1 gives true; {g1, g2} gives false; an empty set, or {g2} when asking about g1, also gives
	 * false.
	 */
	public synchronized boolean isLastUserGuideForCity (String cityID,
			String guideID) {
		// check to see if there is only one guideID for the given
		// city
		Set<String> guideIDs = new HashSet<> ( );

		for (GuideModel guide : getPartialGuidesForCity (cityID,
				GuideCache.USER)) {
			guideIDs.add (guide.getID ( ));
			// Stops as soon as a second distinct guide is seen, since the answer can then only be
			// false.
			if (guideIDs.size ( ) > 1) {
				return false;
			}
		}

		if (guideIDs.size ( ) == 1 && guideIDs.contains (guideID)) {
			return true;
		}

		return false;
	}

	/**
	 * Images missing from the cache are logged and skipped, so the result can be shorter than the
	 * ID list.
	 */
	public synchronized List<ImageModel> getImages (List<String> imageIDs) {
		List<ImageModel> images = new ArrayList<> ( );
		for (String imageID : imageIDs) {
			ImageModel image = getImage (imageID);
			if (image != null) {
				images.add (image);
			} else {
				Utils.d (TAG,
						 "Error: image cache contained null for " + imageID);
			}
		}
		return images;
	}

	/**
	 * An unknown place gives an empty list. Comment IDs with no cached comment are skipped, and
	 * the rest are sorted by the model's natural ordering.
	 */
	public synchronized List<CommentRatingModel> getCommentsForPlace (
			String placeID) {

		PlaceModel place = mPlaces.get (placeID);

		List<CommentRatingModel> comments = new ArrayList<> ( );
		if (place == null) {
			return comments;
		}

		for (String id : place.getCommentIDs ( )) {
			CommentRatingModel comment = mComments.get (id);
			if (comment != null) {
				comments.add (comment);
			}
		}

		Collections.sort (comments);

		return comments;
	}

	public synchronized List<CommentRatingModel> getRatingsForPlace (
			String placeID, String placeContent) {

		List<CommentRatingModel> ratings = new ArrayList<> ( );

		// Ratings are stored against a combined ID built from the place content and place ID, so
		// the filter key is built the same way before comparing.
		String filterPlaceTypeID = EditOperation.toTypePlaceID(placeContent,
															   placeID);

		// scan all rating objects in the cache
		for (CommentRatingModel rating : mRatings.values( )) {
			String ratedPlaceID = rating.getObjectID( );
			if (ratedPlaceID.equals (filterPlaceTypeID)) {
				ratings.add (rating);
			}
		}

		return ratings;
	}

	/**
	 * Looks only at the USER kind, complete first and then partial. Deleted place IDs with no
	 * cached place are skipped.
	 */
	public synchronized List<PlaceModel> getDeletedPlacesForGuide (
			String guideID) {
		List<PlaceModel> placelist = new ArrayList<> ( );

		GuideModel guide = getAnyGuide (guideID, GuideCache.USER);

		if (guide != null) {

			for (String placeID : guide.getDeletedPlaceIDs ( )) {

				PlaceModel deletedPlace = mPlaces.get (placeID);
				if (deletedPlace != null) {
					placelist.add (deletedPlace);
				}

			}
		}

		return placelist;
	}

	public synchronized List<BaseModel> getGlobalSearchResults ( ) {
		return new ArrayList<> (mGlobalSearchResults);
	}

	public synchronized List<PlaceModel> getPlaceSearchResults ( ) {
		return new ArrayList<> (mPlaceSearchResults);
	}

	public synchronized List<PlaceModel> getAddressSearchResults ( ) {
		return new ArrayList<> (mAddressSearchResults);
	}

	public synchronized List<GuideModel> getGuideSearchResults ( ) {
		return new ArrayList<> (mGuideSearchResults);
	}

	public synchronized List<UserModel> getUserSearchResults ( ) {
		return new ArrayList<> (mUserSearchResults);
	}

	public synchronized List<UserModel> getUserConnections ( ) {
		return new ArrayList<> (mUserConnections);
	}
	
	public synchronized List<InviteModel> getPendingInvites ( ) {
		return new ArrayList<> (mPendingInvites);
	}
	
	/**
	 * Creates the list on the first invite for a guide. Repeats are kept, so inviting user u twice
	 * gives [u, u].
	 */
	public synchronized void addSentInvite (String guideID, String userID) {
		ArrayList<String> users = mSentInvites.get (guideID);
		if (users == null) {
			users = new ArrayList<>();
		}
		users.add (userID);
		mSentInvites.put (guideID, users);
	}
	
	/**
	 * Returns the live stored list when one exists, but a fresh empty list otherwise, so adding to
	 * that empty list does not reach the cache.
	 */
	public synchronized List<String> getSentInvites (String guideID) {
		ArrayList<String> users = mSentInvites.get (guideID);
		if (users == null) return new ArrayList<>();
		return users;
	}

	//
	// other
	//

	synchronized void setUser (UserModel user) {
		mUser = user;
	}
	
	/**
	 * Never returns null: the nearby ID yields the built-in nearby category, and an unknown ID
	 * yields a new empty CategoryModel. categoryID must be non-null.
	 */
	public synchronized CategoryModel getCategory (String categoryID) {
		
		CategoryModel result = new CategoryModel();
		
		if (categoryID.equals(CategoryModel.LocalCategoryNearByString)){
			result = CategoryModel.getNearByCategory();
		}else{

			// The loop does not stop at a match, so if two cached categories share an ID, the last
			// one in the list wins.
			for (CategoryModel category:mCategories){
				if (category.getID().equals(categoryID)){
					result = category;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A null or blank code gives null; any other code with no match gives a new empty
	 * PartnerModel.
	 */
	public synchronized PartnerModel getPartner (String refCode) {
		PartnerModel result = null;
		if (refCode != null && refCode.trim().length() > 0) {
			result = new PartnerModel();
			for (PartnerModel partner:mPartners){
				// Matches when the code starts with the partner's code, ignoring case. Code
				// "ABC123" matches partner code "abc". The loop runs to the end, so the last
				// matching partner in the list wins, not the longest prefix.
				if (partner.getRefCode() != null
					&& refCode.toUpperCase().startsWith
									(partner.getRefCode().toUpperCase())){
					result = partner;
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike getPartner, this needs exact, case-sensitive equality. A null or blank code gives
	 * null, no match gives a new empty SubBrandModel, and the last match in the list wins.
	 */
	public synchronized SubBrandModel getSubBrand (String code) {
		SubBrandModel result = null;
		if (code != null && code.trim().length() != 0) {
			result = new SubBrandModel();
			for (SubBrandModel subBrand:mSubBrands){
				if (subBrand.getCode() != null && code.equals (subBrand.getCode())){
					result = subBrand;
				}
			}
		}
		return result;
	}

	public synchronized void clearUserGuidesTypePlaceID(String guideID){
		// Blank IDs are ignored. Only the guide's own set is removed; any fetched-city marker
		// stays.
		if (guideID == null || guideID.trim().length() == 0) return;
		mUserGuidesTypePlaceIDs.remove(guideID);
	}
	
	/**
	 * add all typePlaceIDs based on guideID
	 */
	public synchronized void addUserGuidesTypePlaceIDs(String guideID, 
														Set<String> typePlaceIDs){
		// The caller's set is merged into a set owned by the cache, created on first use, so later
		// changes to the caller's set do not carry over.
		if (guideID == null || guideID.trim().length() == 0 || typePlaceIDs == null)
			return;
		Set<String> existingPlaceIDs = mUserGuidesTypePlaceIDs.get(guideID);
		if (existingPlaceIDs == null) {
			existingPlaceIDs = new HashSet<>();
			mUserGuidesTypePlaceIDs.put (guideID, existingPlaceIDs);
		}
		existingPlaceIDs.addAll(typePlaceIDs);
	}
	
	/**
	 * get if the map has an ID
	 */
	public synchronized boolean getUserGuidesContainTypePlaceID(String typePlaceID){
		if (typePlaceID == null || typePlaceID.trim().length() == 0) return false;
		// Every stored set is checked, including the empty fetched-city marker sets, which can
		// never match.
		for (Set<String> existingPlaceIDs : mUserGuidesTypePlaceIDs.values ()) {
			if (existingPlaceIDs.contains (typePlaceID)) return true; 
		}
		return false;
	}
	
	/**
	 * get if the map has a guideID containing typePlaceID
	 */
	public synchronized boolean getUserGuideContainsTypePlaceID(String guideID, String typePlaceID){
		if (guideID == null || guideID.trim().length() == 0
			|| typePlaceID == null || typePlaceID.trim().length() == 0) return false;
		Set<String> existingPlaceIDs = mUserGuidesTypePlaceIDs.get(guideID);

		return (existingPlaceIDs != null && 
					existingPlaceIDs.contains(typePlaceID));
	}
	
	/**
	 * get if all user guides are fetched
	 */
	public synchronized boolean getAllUserGuidesFetchedForCity(String cityID){
		// True only while the marker key for this city is present. purgeCityCache clears it along
		// with the type-place sets.
		if (cityID == null || cityID.trim().length() == 0) return false;
		return (mUserGuidesTypePlaceIDs.containsKey (
							USER_GUIDES_ALREADY_FETCHED_PREFIX + cityID));		
	}
	
	/**
	 * set if all user guides are fetched
	 */
	public synchronized void setAllUserGuidesFetchedForCity(String cityID, boolean setFetched){
		if (cityID == null || cityID.trim().length() == 0) return;
		// Passing true puts an empty set under the marker key, and passing false removes it. For
		// city "c1", the key is the prefix joined directly to "c1".
		if (setFetched) {
			// set a dummy set of identifiers
			mUserGuidesTypePlaceIDs.put (USER_GUIDES_ALREADY_FETCHED_PREFIX + cityID,
										 new HashSet<String>());
		}
		else {
			// purge it
			mUserGuidesTypePlaceIDs.remove (
							   USER_GUIDES_ALREADY_FETCHED_PREFIX + cityID);
		}
	}

	synchronized String getSelectedGuideIDForCity (String cityID) {
		return mSelectedGuideIDs.get (cityID);
	}

	/**
	 * One selected guide per city: a new selection replaces the old one, and purgeAllCache clears
	 * them all.
	 */
	synchronized void setSelectedGuideIDForCity (String cityID, String guideID) {
		mSelectedGuideIDs.put (cityID, guideID);
	}
	
}
