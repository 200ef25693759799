/*
 * Static handlers for UI actions that look up content through the ContentManager singleton, record
 * analytics events through Tracker, and start screens with intents. The share and invite methods
 * resolve a URL from the guide or place model and hand it to IntentUtils.share. They show a Toast
 * when a lookup fails or the URL is empty. Several entry points do nothing at all unless
 * ContentManager reports a logged-in user. Methods that take a Fragment start the activity for a
 * result through FragmentUtils on the root fragment, so the result comes back there. The class
 * holds no fields, so no state carries over between calls.
 */
package com.solrebex;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.obnolin.mapkit.GeoPoint;
import com.solrebex.activities.ChangeLocationActivity;
import com.solrebex.activities.ChooseGuideActivity;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.LocalExpertProfileDialogActivity;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditGuideOperation;
import com.solrebex.fragments.AddEditPlaceFragment;
import com.solrebex.fragments.CategoryPlacesFragment;
import com.solrebex.fragments.DeletedPlacesFragment;
import com.solrebex.fragments.FeaturedGuideDetailFragment;
import com.solrebex.fragments.GuidePlaceCommentsFragment;
import com.solrebex.fragments.GuidePlaceReviewsFragment;
import com.solrebex.fragments.InviteStayUserFragment;
import com.solrebex.fragments.MapFragment;
import com.solrebex.fragments.MyGuideDetailFragment;
import com.solrebex.fragments.PlaceDetailFragment;
import com.solrebex.fragments.SearchFragment;
import com.solrebex.fragments.SuggestPlaceFragment;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

/**
 * Static entry points for UI actions. Most of them open StaySingleFragmentActivity and name the
 * fragment to host through the "com.solrebex.fragment_canonical_name" extra. Extras are looked up by
 * their exact key strings, so keys must stay as written here.
 */
public class StayHandlers {

    /**
     * Toggles the guide's favorite state, then records the action taken. When either the city or
     * the guide cannot be found, nothing happens and no error is shown.
     */
    public static void onFavoriteClicked(String cityID, String guideID)
    {
        CityModel city = ContentManager.getInstance().getCity(cityID);
        GuideModel guide = ContentManager.getInstance().getAnyGuide(guideID);

        if (city != null && guide != null) {

            TrackingData data;

            // The current state is read before it changes, so the event name ("FavoriteGuide" or
            // "UnfavoriteGuide") matches the action just performed.
            if (ContentManager.getInstance().isFavoriteGuide(guideID)) {
                ContentManager.getInstance().unfavoriteGuide(cityID, guideID);
                data = new TrackingData("UnfavoriteGuide");
            }
            else {
                ContentManager.getInstance().favoriteGuide(cityID, guideID);
                data = new TrackingData("FavoriteGuide");
            }

            // The view is only ever "FeaturedGuideView" or "MyGuideView", while the guide type
            // below has a third case. For example, a friend's non-featured guide records view
            // "MyGuideView" with type "FriendsGuide".
            data.setView(guide.getFeatured() ?
                    "FeaturedGuideView" : "MyGuideView");

            data.setCityID(cityID);
            data.setGuideID(guideID);
            data.setGuideType(guide.getFeatured() ? "FeaturedGuide" :
                    guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID()) ?
                            "MyGuide" : "FriendsGuide");
            Tracker.track(data);
        }
    }

    /**
     * Private guides are refused with a Toast and record no event. Public guides pick their URL,
     * share-sheet title and tracking labels from two questions: whether the guide is featured, and
     * whether the current user owns or travels on it.
     */
    public static void shareGuide(Activity activity, String cityID, String guideID)
    {
        CityModel city = ContentManager.getInstance().getCity(cityID);
        GuideModel guide = ContentManager.getInstance().getAnyGuide(guideID);

        if (city != null && guide != null) {

            // error when guide is private
            if (! guide.getIsPublic()) {

                Toast.makeText(activity, R.string.error_unable_to_share_private_guide,
                        Toast.LENGTH_SHORT).show();
            }
            else {
                // The event is tracked before the URL is checked, so a "ShareGuidePressed" event
                // is recorded even when the share then fails for lack of a URL.
                TrackingData data = new TrackingData("ShareGuidePressed");
                String shareUrl;
                String msgType;
                String title;

                if (guide.getFeatured()) {
                    // Featured guides share getPublicUrl(), while all other guides share getUrl().
                    shareUrl = guide.getPublicUrl();
                    msgType = "FeaturedGuide";
                    title = activity.getString(R.string.share_city_guide);
                    data.setView("FeaturedGuideView");
                }
                else {
                    shareUrl = guide.getUrl();

                    if (guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID())) {
                        msgType = "MyGuide";
                        title = activity.getString(R.string.share_my_guide);
                        data.setView("MyGuideView");
                    } else {
                        msgType = "FriendsGuide";
                        title = activity.getString(R.string.share_guide);
                        data.setView("FriendsGuideView");
                    }
                }

                data.setCityID(cityID);
                data.setGuideID(guideID);
                data.setGuideType(msgType);
                Tracker.track(data);

                // A null or zero-length URL ends in the error Toast instead of the share sheet.
                // The subject uses the city name, and the body uses the guide title and the URL.
                if (shareUrl != null && shareUrl.length() > 0) {
                    String subject = activity.getString(R.string.share_guide_subject,
                            city.getName());
                    String content = activity.getString(R.string.share_guide_content,
                            guide.getTitle(), shareUrl);
                    IntentUtils.share(activity, content, subject, title);
                }
                else {
                    Toast.makeText(activity, R.string.error_unable_to_share_guide,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            Toast.makeText(activity, R.string.error_unable_to_share_guide,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same shape as shareGuide, but for a place fetched through getPlaceBlocking. The tracked
     * event carries only the caller's view and the city ID, not the place ID.
     */
    public static void sharePlace(Activity activity, String cityID, String placeID,
                                  String view)
    {
        CityModel city = ContentManager.getInstance().getCity(cityID);
        PlaceModel place = ContentManager.getInstance().getPlaceBlocking(cityID, placeID);

        if (activity != null && city != null && place != null) {
            String title = activity.getString(R.string.share_place);
            String shareUrl = place.getPublicUrl();
            TrackingData data = new TrackingData("SharePlace");
            data.setView(view);
            data.setCityID(cityID);
            // Tracking happens before the URL check, so a "SharePlace" event is recorded even when
            // the share then fails.
            Tracker.track(data);

            if (shareUrl != null && shareUrl.length() > 0) {
                String subject = activity.getString(R.string.share_place_subject,
                        place.getName());
                String content = activity.getString(R.string.share_place_content,
                        place.getName(), shareUrl);
                IntentUtils.share(activity, content, subject, title);
            }
            else {
                Toast.makeText(activity, R.string.error_unable_to_share_place,
                        Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(activity, R.string.error_unable_to_share_place,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An invite URL is set only for a non-featured guide that the current user owns or travels on.
     * In every other case shareUrl stays null and the call ends in the error Toast.
     */
    public static void inviteGuide(Activity activity, String cityID, String guideID)
    {
        CityModel city = ContentManager.getInstance().getCity(cityID);
        GuideModel guide = ContentManager.getInstance().getAnyGuide(guideID);

        if (city != null && guide != null) {
            // The event is tracked in all cases where the city and guide exist. For a featured
            // guide or a friend's guide, it is sent with a null guide type and no view set.
            TrackingData data = new TrackingData("GoalInviteToGuide");
            String shareUrl = null;
            String msgType = null;
            String title = null;

            if (! guide.getFeatured()) {
                if (guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID())) {
                    shareUrl = guide.getInviteUrl();
                    msgType = "MyGuide";
                    title = activity.getString(R.string.invite_to_my_guide);
                    data.setView("MyGuideView");
                }
            }

            data.setCityID(cityID);
            data.setGuideID(guideID);
            data.setGuideType(msgType);
            data.setVia("ShareIntent");
            Tracker.track(data);

            if (shareUrl != null && shareUrl.length() > 0) {
                String subject = activity.getString(R.string.invite_guide_subject,
                        city.getName());
                // The subject uses the invite string, but the body reuses the guide-share template
                // with the guide title and invite URL.
                String content = activity.getString(R.string.share_guide_content,
                        guide.getTitle(), shareUrl);
                IntentUtils.share(activity, content, subject, title);
            }
            else {
                Toast.makeText(activity, R.string.error_unable_to_invite_guide,
                        Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(activity, R.string.error_unable_to_invite_guide,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens CitiesActivity with the "open_me_tab" action and no extras.
     */
    public static void onTravelersAvatarClicked(Activity activity)
    {
        Intent intent = new Intent(activity, CitiesActivity.class);
        intent.setAction("com.solrebex.action.open_me_tab");
        activity.startActivity(intent);
    }

    /**
     * Does nothing when the user is not logged in. The coordinates are attached only when a
     * location is given.
     */
    public static void onAddPlaceClicked(Activity activity, String cityID,
                                         String guideID, GeoPoint location)
    {
        if (ContentManager.getInstance().isLoggedIn()) {
            String fragmentClass = AddEditPlaceFragment.class.getCanonicalName();
            Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
            intent.putExtra("com.solrebex.fragment_canonical_name",
                    fragmentClass);
            intent.setAction("com.solrebex.action.add_place");
            intent.putExtra("com.solrebex.guide_id", guideID);
            intent.putExtra("com.solrebex.city_id", cityID);

            if (location !=null)
            {
                // The longitude key has a dot before "longitude" while the latitude key has an
                // underscore. The receiving side must read both by these exact strings.
                intent.putExtra("com.solrebex.place.longitude",
                        location.longitude);
                intent.putExtra("com.solrebex.place_latitude",
                        location.latitude);
            }

            activity.startActivity(intent);
        }
    }

    /**
     * Uses the same fragment and the same "add_place" action as onAddPlaceClicked. The only
     * difference is the optional place ID.
     */
    public static void onAddEditPlaceClicked(Activity activity, String cityID,
                                             String guideID, String placeID)
    {
        if (ContentManager.getInstance().isLoggedIn()) {
            String fragmentClass = AddEditPlaceFragment.class.getCanonicalName();
            Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
            intent.putExtra("com.solrebex.fragment_canonical_name",
                    fragmentClass);
            intent.setAction("com.solrebex.action.add_place");
            intent.putExtra("com.solrebex.guide_id", guideID);
            intent.putExtra("com.solrebex.city_id", cityID);

            // With a null placeID, the "place_id" extra is left out entirely rather than stored as
            // null, so a containsKey check on the receiving side returns false.
            if (placeID != null) {
                intent.putExtra("com.solrebex.place_id", placeID);
            }

            activity.startActivity(intent);
        }
    }

    /**
     * Opens the comments list for one place. The IDs and place type are passed through as given,
     * including nulls.
     */
    public static void onMoreCommentsClicked(Activity activity, String cityID, String guideID,
                                             String placeID, String placeType)
    {
        String fragmentClass = GuidePlaceCommentsFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.guide_id", guideID);
        intent.putExtra("com.solrebex.place_id", placeID);
        intent.putExtra("com.solrebex.place_type", placeType);
        activity.startActivity(intent);
    }

    /**
     * Identical to onMoreCommentsClicked except that it hosts GuidePlaceReviewsFragment.
     */
    public static void onMoreReviewsClicked(Activity activity, String cityID, String guideID,
                                             String placeID, String placeType)
    {
        String fragmentClass = GuidePlaceReviewsFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.guide_id", guideID);
        intent.putExtra("com.solrebex.place_id", placeID);
        intent.putExtra("com.solrebex.place_type", placeType);
        activity.startActivity(intent);
    }

    /**
     * Opens the deleted-places list for a guide, keyed only by the guide and city IDs.
     */
    public static void onDeletedPlacesClicked(Activity activity, String cityID, String guideID)
    {
        String fragmentClass = DeletedPlacesFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.guide_id", guideID);
        intent.putExtra("com.solrebex.city_id", cityID);
        activity.startActivity(intent);
    }

    /**
     * Opens the place detail screen. The action and source strings are forwarded unchanged as the
     * "place_action" and "place_source" extras.
     */
    public static void onPlaceClicked(Activity activity, String cityID, String guideID,
                                      String placeID, String placeType, String action,
                                      String source)
    {
        String fragmentClass = PlaceDetailFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.guide_id", guideID);
        intent.putExtra("com.solrebex.place_id", placeID);
        intent.putExtra("com.solrebex.place_type", placeType);
        intent.putExtra("com.solrebex.place_action", action);
        intent.putExtra("com.solrebex.place_source", source);
        activity.startActivity(intent);
    }

    /**
     * Hosts MapFragment with a place ID. onGuideMapClicked hosts the same fragment without one, so
     * the presence of "place_id" is what separates the two calls.
     */
    public static void onLocationClicked(Activity activity, String placeID, String cityID,
                                         String guideID)
    {
        String fragmentClass = MapFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.place_id", placeID);
        intent.putExtra("com.solrebex.guide_id", guideID);
        activity.startActivity(intent);
    }

    public static void onGuideMapClicked(Activity activity, String cityID, String guideID)
    {
        String fragmentClass = MapFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.guide_id", guideID);
        activity.startActivity(intent);
    }

    /**
     * Resolves the guide by ID with getAnyGuide. If no guide is found, the overload below receives
     * null and does nothing.
     */
    public static void onGuideSelected(Activity activity, String guideID)
    {
        onGuideSelected(activity, ContentManager.getInstance().getAnyGuide(guideID));
    }

    /**
     * Routes to one of two detail fragments. A non-featured guide that the current user owns or
     * travels on opens MyGuideDetailFragment without the "guide_featured" extra. Every other guide
     * goes to the else branch, which also sends the flag. For example, another user's non-featured
     * guide also opens MyGuideDetailFragment, but with "guide_featured" set to false.
     */
    public static void onGuideSelected(Activity activity, GuideModel guide)
    {
        if (guide != null) {
            String fragmentClass;
            Intent intent;

            if (guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID()) &&
                    !guide.getFeatured()) {
                fragmentClass = MyGuideDetailFragment.class.getCanonicalName();
                intent = new Intent(activity, StaySingleFragmentActivity.class);
                intent.putExtra("com.solrebex.fragment_canonical_name",
                        fragmentClass);
                intent.putExtra("com.solrebex.city_id", guide.getCityID());
                intent.putExtra("com.solrebex.guide_id", guide.getID());
                activity.startActivity(intent);
            }
            else {
                fragmentClass = guide.getFeatured() ? FeaturedGuideDetailFragment.class.getCanonicalName() :
                        MyGuideDetailFragment.class.getCanonicalName();
                intent = new Intent(activity, StaySingleFragmentActivity.class);
                intent.putExtra("com.solrebex.fragment_canonical_name",
                        fragmentClass);
                intent.putExtra("com.solrebex.city_id", guide.getCityID());
                intent.putExtra("com.solrebex.guide_id", guide.getID());
                intent.putExtra("com.solrebex.guide_featured", guide.getFeatured());
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Opens the place list for one category in a city.
     */
    public static void onCategoryClicked(Activity activity, String cityID, String categoryID)
    {
        String fragmentClass = CategoryPlacesFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.category_id", categoryID);
        activity.startActivity(intent);
    }

    /**
     * Does nothing when the activity is null or a user is already logged in. The login screen's
     * result goes to the activity's onActivityResult under requestCode. The action string is set
     * on the intent exactly as given.
     */
    public static void pleaseSignIn(Activity activity, String extraMessage,
                                    int requestCode, String action)
    {
        if (activity != null && !ContentManager.getInstance().isLoggedIn()) {
            Intent loginIntent = new Intent(activity, LoginSignupActivity.class);
            loginIntent.setAction(action);

            if (extraMessage != null) {
                loginIntent.putExtra("com.solrebex.extra_text", extraMessage);
            }

            activity.startActivityForResult(loginIntent, requestCode);
        }
    }

    /**
     * Splits the combined typePlaceID into a separate ID and type through EditGuideOperation, and
     * sends them as two extras. A null fragment makes the call a no-op.
     */
    public static void onChooseGuideActivity(Fragment fragment, String cityID, String typePlaceID,
                                             int reqCode)
    {
        if (fragment != null)
        {
            Intent i = new Intent(fragment.getActivity(), ChooseGuideActivity.class);
            i.putExtra("com.solrebex.city_id", cityID);
            i.putExtra("com.solrebex.place_id",
                    EditGuideOperation.idFromTypePlaceID(typePlaceID));
            i.putExtra("com.solrebex.place_type",
                    EditGuideOperation.typeFromTypePlaceID(typePlaceID));
            // Starting from the root fragment makes the chosen-guide result arrive there rather
            // than at a nested child fragment.
            FragmentUtils.startActivityForResultOnRootFragment(fragment, i, reqCode);
        }
    }

    /**
     * Opens the invite-user screen for a guide, keyed by the city and guide IDs.
     */
    public static void onInviteStayUserClicked(Activity activity, String cityID, String guideID)
    {
        String fragmentClass = InviteStayUserFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.guide_id", guideID);
        activity.startActivity(intent);
    }

    /**
     * Does nothing unless a user is logged in.
     */
    public static void onUserProfileClicked(Fragment fragment, String cityID,
                                            String guideID, String userID, int requestCode)
    {
        if (ContentManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(fragment.getActivity(), LocalExpertProfileDialogActivity.class);
            // SINGLE_TOP together with CLEAR_TOP reuses an existing profile activity in the task
            // instead of stacking a new one, and closes any activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.solrebex.guide_id", guideID);
            intent.putExtra("com.solrebex.city_id", cityID);
            intent.putExtra("com.solrebex.user_id", userID);
            FragmentUtils.startActivityForResultOnRootFragment(fragment, intent, requestCode);
        }
    }

    /**
     * The fragment must be attached, because its activity both builds and starts the intent.
     */
    public static void onSuggestPlaceClicked(Fragment fragment, String cityID, String categoryID)
    {
        Activity activity = fragment.getActivity();
        String fragmentClass = SuggestPlaceFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.category_id", categoryID);
        activity.startActivity(intent);
    }

    /**
     * The coordinate and position keys are bare uppercase strings, not "com.solrebex." names.
     * "SHOW_USER_POSITION" is always true from this entry point.
     */
    public static void onChangeLocationClicked(Fragment fragment, String cityID, String categoryID,
                                               double lat, double longitude, int requestCode)
    {
        Intent intent = new Intent(fragment.getActivity(), ChangeLocationActivity.class);
        intent.putExtra("com.solrebex.city_id", cityID);
        intent.putExtra("com.solrebex.category_id", categoryID);
        intent.putExtra("CHANGE_LOCATION_LATITUDE", lat);
        intent.putExtra("CHANGE_LOCATION_LONGITUDE", longitude);
        intent.putExtra("SHOW_USER_POSITION", true);
        FragmentUtils.startActivityForResultOnRootFragment(fragment, intent, requestCode);
    }

    /**
     * Opens search scoped to one city, started from the fragment's activity.
     */
    public static void onSearchClicked(Fragment fragment, String cityID)
    {
        Activity activity = fragment.getActivity();
        String fragmentClass = SearchFragment.class.getCanonicalName();
        Intent intent = new Intent(activity, StaySingleFragmentActivity.class);
        intent.putExtra("com.solrebex.fragment_canonical_name",
                fragmentClass);
        intent.putExtra("com.solrebex.city_id", cityID);
        activity.startActivity(intent);
    }
}
