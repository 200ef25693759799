/*
 * Carries one analytics event: a fixed event name plus a string-to-string map of tags, with public
 * constants supplying event names, view names, tab labels and tag values. Typed setters all go
 * through put, which drops null or empty values, and typed getters read back through get, which
 * returns null for absent keys. Booleans are stored as the strings "true" and "false". Keys that
 * are private here can only be written through their setters. Public keys such as TAG_PLATFORM or
 * TAG_USER_ID have no setter and are written with put directly. getAll and toString expose the
 * whole map.
 */
package com.solrebex.tracking;

import java.util.HashMap;

public class TrackingData
{
    /**
     * The string values, not the constant names, are what end up in the event, so changing a
     * value's text changes what is recorded while renaming a constant does not.
     */
    public static final String EVENT_APP_LAUNCH = "AppLaunch";
    public static final String EVENT_FORGOT_PASSWORD = "ForgotPassword";

    public static final String EVENT_LOGIN = "Login";
    public static final String EVENT_SIGN_OUT = "SignOut";
    public static final String EVENT_SIGN_UP = "SignUp";
    public static final String EVENT_BROWSE = "Browse";
    public static final String EVENT_VIEW_DETAIL = "ViewDetail";
    public static final String EVENT_OPEN_DEEP_LINK = "OpenDeepLink";
    public static final String EVENT_SHOW_NOTIFICATION = "ShowNotification";
    public static final String EVENT_SELECT_MAIN_TAB = "SelectMainTab";

    public static final String EVENT_CREATE_NEW_GUIDE = "CreateNewGuide";
    public static final String EVENT_UPDATE_GUIDE = "UpdateGuide";
    public static final String EVENT_EDIT_GUIDE = "EditGuide";
    public static final String EVENT_DELETE_PLACE = "DeletePlace";
    public static final String EVENT_SHARE_PLACE = "SharePlace";
    public static final String EVENT_RATE_PLACE = "RatePlace";
    public static final String EVENT_DISMISS_EDIT_PLACE = "DismissEditPlace";
    
    public static final String EVENT_VIEW_SETTINGS = "ViewSettings";

    public static final String EVENT_SHOW_ADD_THIS_PLACE_VIEW = "ShowAddThisPlaceView";
    public static final String EVENT_SHOW_CREATE_NEW_PLACE_VIEW = "ShowCreateNewPlaceView";

    public static final String EVENT_FOCUS_SEARCH_INPUT = "FocusSearchInput";
    public static final String EVENT_SEARCH_PLACES = "SearchPlaces";
    
    public static final String EVENT_SHOW_PLACES_CATEGORIES_VIEW = "ShowPlacesCategoriesView";
    public static final String EVENT_SELECT_CATEGORY = "SelectCategory";
    
    public static final String EVENT_SHOW_PLACES_RESULT_VIEW = "ShowPlacesResultView";
    public static final String EVENT_FILTER = "Filter";
    public static final String EVENT_SORT_PLACES = "SortPlaces";
    public static final String EVENT_FILTER_PLACES = "FilterPlaces";
    
    public static final String EVENT_SELECT_VENUE = "SelectVenue";
    public static final String EVENT_COMMENT_GUIDE = "CommentGuide";
    public static final String EVENT_FAVORITE_GUIDE = "FavoriteGuide";
    public static final String EVENT_SELECT_SEARCH_RESULT_TYPE = "SelectSearchResultType";

    public static final String EVENT_CANCEL_DOWNLOAD_CITY = "CancelDownloadCity";
    public static final String EVENT_CONFIRM_DOWNLOAD_CITY = "ConfirmDownloadCity";

    public static final String EVENT_UNFAVORITE_GUIDE = "UnfavoriteGuide";
    public static final String EVENT_CREATED_NEW_PLACE = "CreatedNewPlace";
    public static final String EVENT_ADD_PLACE = "AddPlace";
    public static final String EVENT_ADD_PICTURE = "AddPicture";
    public static final String EVENT_ADD_PICTURE_TO_PLACE = "AddPictureToPlace";
    public static final String EVENT_LONG_PRESS = "LongPress";
    public static final String EVENT_SELECT_FAVORITE_GUIDE = "SelectFavoriteGuide";
    public static final String EVENT_SELECT_GUIDE = "SelectGuide";
    public static final String EVENT_SELECT_FEATURED_GUIDE = "SelectFeaturedGuide";
    public static final String EVENT_SELECT_SEARCHED_GUIDE = "SelectSearchedGuide";
    
    public static final String EVENT_SHOW_FORGOT_PASSWORD_VIEW = "ShowForgotPasswordView";
    public static final String EVENT_SHOW_MY_GUIDE_VIEW = "ShowMyGuideView";
    public static final String EVENT_SHOW_FRIENDS_GUIDE_VIEW = "ShowFriendsGuideView";
    public static final String EVENT_SHOW_FAVORITE_GUIDE_VIEW = "ShowFavoriteGuideView";
    public static final String EVENT_SHOW_FEATURED_GUIDE_VIEW = "ShowFeaturedGuideView";
    public static final String EVENT_SHOW_SEARCH_VIEW = "ShowSearchView";
    public static final String EVENT_SHOW_INLINE_GUIDE_EDIT_VIEW = "ShowInlineGuideEditView";
    public static final String EVENT_ADD_TO_GUIDE = "AddToGuide";
    public static final String EVENT_DOWNLOADING_CITY = "DownloadingCity";
    public static final String EVENT_VIEW_CITY = "ViewCity";
    public static final String EVENT_VIEW_MAP = "ViewMap";
    public static final String EVENT_SWIPE = "Swipe";
    public static final String EVENT_INVITE_TO_GUIDE_PRESSED = "InviteToGuidePressed";
    public static final String EVENT_SHARE_GUIDE_PRESSED = "ShareGuidePressed";
    public static final String EVENT_GOAL_INVITE_TO_GUIDE = "GoalInviteToGuide";

    public static final String EVENT_SELECT_GLOBAL_TAB = "SelectGlobalTab";
    
    public static final String VIEW_INTRO = "IntroView";
    public static final String VIEW_LOGIN = "LoginView";
    public static final String VIEW_MY_GUIDE = "MyGuideView";
    public static final String VIEW_FRIENDS_GUIDE = "FriendsGuideView";
    public static final String VIEW_FEATURED_GUIDE = "FeaturedGuideView";
    public static final String VIEW_INLINE_GUIDE_EDIT = "InlineGuideEditView";
    public static final String VIEW_ADD_TO_GUIDE = "AddToGuideView";
    public static final String VIEW_ME = "MeView";
    public static final String VIEW_SEARCH = "SearchView";
    public static final String VIEW_PLACE = "PlaceView";
    public static final String VIEW_MAP = "MapView";
    public static final String VIEW_DOWNLOAD_CITY = "DownloadCityView";
    public static final String VIEW_ADD_THIS_PLACE = "AddThisPlaceView";
    public static final String VIEW_PLACES_CATEGORIES = "PlacesCategoriesView";
    public static final String VIEW_PLACES_RESULT = "PlacesResultView";
    public static final String VIEW_SEARCH_RESULT = "SearchResultView";
    public static final String VIEW_ADD_PLACE = "AddPlaceView";
    public static final String VIEW_FEATURED_GUIDE_LIST = "FeaturedGuideListView";
    public static final String VIEW_FORGOT_PASSWORD = "ForgotPasswordView";
    public static final String VIEW_GUIDE_LIST = "GuideListView";
    public static final String VIEW_SEARCH_USERS_LIST = "SearchUsersListView";
    
    public static final String VIEW_DISCOVER = "DiscoverView";
    public static final String VIEW_RECOMMENDATIONS = "RecommendationsView";
    public static final String VIEW_CITY_LIST = "CityListView";

    public static final String VIEW_SETTINGS_MAIN = "SettingsMainView";
    public static final String VIEW_CHOOSE_GUIDE = "ChooseGuideView";

    /**
     * TAB_PLACES, SEARCH_FILTER_PLACES and PLACES all hold "Places", and TAB_GUIDES equals
     * SEARCH_FILTER_GUIDES, so a recorded value cannot tell these apart. TAB_ME is upper case, and
     * the city-map and my-guides labels contain spaces, unlike the camel-case strings around them.
     */
    public static final String TAB_PLACES = "Places";
    public static final String TAB_CITIES = "Cities";
    public static final String TAB_GUIDES = "Guides";
    public static final String TAB_SEARCH = "Search";
    public static final String TAB_ME = "ME";

    public static final String TAB_CITY_MAP = "City Map";
    public static final String TAB_DISCOVER = "Discover";
    public static final String TAB_MY_GUIDES = "My Guides";

    public static final String GUIDE_TYPE_FEATURED = "FeaturedGuide";
    public static final String GUIDE_TYPE_FRIENDSGUIDE = "FriendsGuide";
    public static final String GUIDE_TYPE_MYGUIDE = "MyGuide";

    /**
     * VENUE_TYPE_ADDRESS and SEARCH_FILTER_ADDRESS share the value "Address".
     */
    public static final String VENUE_TYPE_ADDRESS = "Address";
    public static final String VIA_POPULARITY = "Popularity";
    public static final String VIA_DISTANCE = "Distance";
    public static final String START = "Start";
    public static final String CANCEL = "Cancel";
    
    public static final String SEARCH_FILTER_ADDRESS = "Address";
    public static final String SEARCH_FILTER_PLACES = "Places";
    public static final String SEARCH_FILTER_GUIDES = "Guides";
    
    public static final String PLACES = "Places";
    public static final String PLACE = "Place";
    public static final String ERROR = "Error";
    public static final String COMPLETE = "Complete";
    
    public static final String STAY = "Stay";
    
    public static final String TWITTER= "Twitter";
    public static final String FACEBOOK = "Facebook";
    public static final String SMS = "SMS";
    public static final String EMAIL = "Email";
    
    public static final String WEBSITE = "Website";
    public static final String PHONE = "Phone"; 
    public static final String MAP = "Map";
    public static final String MY_GUIDES = "MyGuides";
    public static final String REMOVE = "Remove";
    public static final String CUSTOM = "Custom";
    
    public static final String SHARE_INTENT = "ShareIntent";
    public static final String TABLET = "Tablet";
    public static final String MOBILE = "Mobile";

    /**
     * All source values are lower case except SOURCE_OSM, and SOURCE_STAY "stay" differs in case
     * from STAY "Stay", so case-sensitive comparisons must use the exact constant.
     */
    public static final String SOURCE_STAY = "stay";
    public static final String SOURCE_TOMTOM = "tomtom";
    public static final String SOURCE_OSM = "OpenStreetMap";
    public static final String SOURCE_FACTUAL = "factual";
    public static final String SOURCE_GOOGLE = "google";
    
    public static final String FROM_REMOTE = "FromRemote";
    
    /**
     * Public keys with no setter in this class; callers write them with put(TAG_..., value), which
     * still skips null and empty values.
     */
    public static final String TAG_PLATFORM = "Platform";
    public static final String TAG_HOME_COUNTRY = "HomeCountry";
    public static final String TAG_WITHIN_CITY = "WithinCity";
    public static final String TAG_USER_ID = "UserID";
    public static final String TAG_IS_GUEST = "IsGuest";
    public static final String TAG_HAS_INTERNET = "HasInternet";
    public static final String TAG_HAS_OFFLINE_CITY = "HasOfflineCity";
    public static final String TAG_AUTO_ADD_VENUE_ID = "AutoAddVenueID";


    public static final String TAG_CAMPAIGN = "Campaign";
    
    public static final String TAG_CUSTOM_IMAGE = "CustomImage";
    public static final String TAG_UPDATE_IMAGE = "UpdateImage";
    public static final String TAG_UPDATE_TITLE = "UpdateTitle";
    public static final String USER_IMAGE = "UserImage";
    public static final String USER_COVER_IMAGE = "UserCoverImage";
    public static final String TAG_FILTER_GROUP_1 = "Group1";
    public static final String TAG_FILTER_GROUP_2 = "Group2";
    public static final String TAG_FILTER_GROUP_3 = "Group3";
    public static final String TAG_FILTER_OPTION = "FilterOption";
    public static final String TAG_FILTER_TYPE = "FilterType";
    /**
     * Ends with an underscore, unlike every other key in this class.
     */
    public static final String TAG_DEEP_LINK = "DeepLink_";
    
    /**
     * Private keys are reachable only through the setters and getters below, so every value under
     * them passes put's empty check. TAG_SLIDE, TAG_TARGET and TAG_REF are public among them, so
     * callers can also use them with get and put.
     */
    private static final String TAG_CURRENT_VIEW = "CurrentView"; 
    private static final String TAG_CITY_ID = "CityID"; 
    private static final String TAG_VIA = "Via";
    public static final String TAG_SLIDE = "Slide";
    public static final String TAG_TARGET = "Target";
    private static final String TAG_SOURCE = "Source";
    private static final String TAG_CONTENT = "Content";
    private static final String TAG_MESSAGE = "Message";
    private static final String TAG_CATEGORY = "Category";
    private static final String TAG_IS_PINNED = "IsPinned";
    private static final String TAG_GUIDE_ID = "GuideID";
    private static final String TAG_GUIDE_TYPE = "GuideType";
    private static final String TAG_TAB = "Tab";
    private static final String TAG_VENUE_TYPE = "VenueType";
    private static final String TAG_PROGRESS = "Progress";
    public static final String TAG_REF = "Ref";
    
    /**
     * Created empty per instance. getAll hands out this same map, so entries changed through it
     * bypass put's filter and show up in later get calls and in toString.
     */
    private HashMap<String, String> tags = new HashMap<String, String>();
    
    /**
     * Set only by the constructor, with no setter. A null name is accepted and prints as
     * "Event:null" in toString.
     */
    private String mEventName = null;
    public TrackingData(String eventName) {
        mEventName = eventName;
    }
    
    /**
     * Like the other getters here, returns null when the tag was never set or was only ever given
     * null or an empty string.
     */
    public String getContent() {
        return get(TAG_CONTENT);
    }
    public String getSource() {
        return get(TAG_SOURCE);
    }
    

    /**
     * An unset tag reads as false because "true".equals(null) is false. Only the exact string
     * "true" counts, so a value put as "TRUE" also reads false.
     */
    public boolean isGuest() {
//        store as string
        return "true".equals(get(TAG_IS_GUEST));
    }
    
    public String getEventName() {
        return mEventName;
    }
    
    public String getViewName() {
        return get(TAG_CURRENT_VIEW);
    }
    public String getCityID() {
        return get(TAG_CITY_ID);
    }
    public String getVia() {
        return get(TAG_VIA);
    }
    
    
    /**
     * Stores "false" rather than skipping it, so setGuest(false) does record the tag, unlike
     * passing an empty string to a string setter.
     */
    public void setGuest(boolean guest) {
//        store as string
        put(TAG_IS_GUEST, guest ? "true" : "false");
    }  
    /**
     * IsPinned has no getter and its key is private. Outside this class, its value is visible only
     * through getAll, toString or get with the literal key.
     */
    public void setIsPinned(boolean isPinned) {
        put(TAG_IS_PINNED, isPinned ? "true" : "false");
    }  
    public void setHasOfflineCity(boolean offline) {
        put(TAG_HAS_OFFLINE_CITY, offline ? "true" : "false");
    }  
    /**
     * Passing null or "" keeps any view set earlier, because put ignores such values. None of
     * these setters can clear a tag.
     */
    public void setView(String viewName) {
        put(TAG_CURRENT_VIEW, viewName);
    }
    public void setCityID(String s) {
        put(TAG_CITY_ID, s);
    }
    public void setVia(String s) {
        put(TAG_VIA, s);
    }
    public void setSlide(String s) {
        put(TAG_SLIDE, s);
    }
    public void setTarget(String s) {
        put(TAG_TARGET, s);
    }
    
    public void setSource(String s) {
        put(TAG_SOURCE, s);
    }
    
    public void setContent(String s) {
        put(TAG_CONTENT, s);
    }
    public void setGuideID(String s) {
        put(TAG_GUIDE_ID, s);
    }
    public void setGuideType(String s) {
        put(TAG_GUIDE_TYPE, s);
    }
    public void setVenueType(String t) {
        put(TAG_VENUE_TYPE, t);
    }
    public void setProgress(String p) {
        put(TAG_PROGRESS, p);
    }
    public void setCategory(String category) {
        put(TAG_CATEGORY, category);
    }
    
    public void setMessage(String text) {
        put(TAG_MESSAGE, text);
    }
    
    public void setTab(String tab) {
        put(TAG_TAB, tab);
    }

    public void setFilterType(String s) {
        put(TAG_FILTER_TYPE, s);        
    }
    public void setFilterOption(String s) {
        put(TAG_FILTER_OPTION, s);        
    }
    public void setAutoAddVenueID(String venueID) {
        put(TAG_AUTO_ADD_VENUE_ID, venueID);
    }
    /**
     * Returns null for a key never stored. Values stored through put are never null or empty.
     */
    public String get(String key) {
        return tags.get(key);
    }
    /**
     * Example: put("Tab", "Places") stores the pair, and a later put("Tab", "") or put("Tab",
     * null) leaves "Places" in place. A non-empty value replaces the old one.
     */
    public void put(String key, String value) {
        if (value != null && value.length() > 0) {
            tags.put(key, value);
        }
    }
    /**
     * The event name is not part of this map, so a caller sending the event needs getEventName as
     * well.
     */
    public HashMap<String, String> getAll() {
        return tags;
    }
    
    @Override
    public String toString() {
        // Yields text such as Event:Login, {UserID=42, IsGuest=false}. The entry order follows
        // HashMap iteration, not the order of the put calls.
        return "Event:"+mEventName + ", " + tags;
    }
}
