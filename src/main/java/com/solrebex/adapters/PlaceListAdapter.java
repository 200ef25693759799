/*
 * Binds PlaceModel items to list rows. setPlaces fills the list and, from the guide it looks up
 * through ContentManager, caches the row background color, the city, whether the guide has several
 * travelers, whether the current user owns or travels on it, and which traveler added each place.
 * getView inflates or reuses a row and caches its subviews in a ViewHolder. It then fills in the
 * title, flags, tagline, thumbnail, partner logo, distance from the given location, traveler
 * avatar, comment count and category icon, and the add, tick or restore controls. Two switch
 * lookups turn category ID strings into drawable resources.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditOperation;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.SubBrandModel;
import com.solrebex.models.UserModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceListAdapter extends BaseListAdapter<PlaceModel> {

	private final int mImageWidth;
	private final int mAdapterLayoutID;
	private final LayoutInflater mLayoutInflater;
	private boolean mGuideHasMultipleTravelers;
	/**
	 * Light guide color used as the row background. 0 means none and leaves the layout's own
	 * background. It is applied only when a row is first inflated.
	 */
	private int mItemBackgroundColor;
	private String mGuideID;
	private String mCityID;
	/**
	 * True when the current user owns or travels on a non-featured guide. It suppresses both the
	 * tablet add button and the phone added-to-guide tick.
	 */
	private boolean mIsOwnerGuide;
	private boolean mImageSyncEnabled;
	private View.OnClickListener mOnClickListener;
	/**
	 * Reference point for the distance column. When it is null, rows hide their distance and
	 * compass arrow.
	 */
	private final Location mLocation;
	/**
	 * Maps a place ID to the traveler who added it. setPlaces clears it on every call, so only
	 * entries for the current guide remain.
	 */
	private final Map<String, UserModel> mPlaceAddedByMap = new HashMap<String, UserModel>();
	private boolean mVenueInFeaturedGuide;

	/**
	 * venueInFeaturedGuide makes getView give each title the base top margin. The one click
	 * listener is shared by the restore and add controls of all rows.
	 */
	public PlaceListAdapter(Context context, int adapterLayoutID, Location location,
			                View.OnClickListener onClickListener, boolean venueInFeaturedGuide) {
		super(context);
		mItemBackgroundColor = 0;
		mVenueInFeaturedGuide = false;
		mLayoutInflater = LayoutInflater.from(context);
		// Target width in pixels for thumbnail and partner-logo downloads: a quarter of the
		// display, e.g. 270 on a 1080-pixel-wide display.
		mImageWidth = Utils.displayWidth(context) / 4;
		mLocation = location;
		mAdapterLayoutID = adapterLayoutID;
		mOnClickListener = onClickListener;
		mVenueInFeaturedGuide = venueInFeaturedGuide;
	}

	/**
	 * Replaces the list contents and recomputes the guide-derived state for guideID. If the guide
	 * is not found, the background color keeps its previous value, the city becomes empty, and the
	 * multiple-traveler and owner flags turn off.
	 */
	public void setPlaces(List<PlaceModel> objects, String guideID) {
		mGuideID = guideID;
		mPlaceAddedByMap.clear();
		GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);
		if (guide != null) {
			mItemBackgroundColor = guide.getLightColor();
		}
		// More than one traveler is needed before rows show who added a place: 2 travelers turns
		// it on, 1 leaves it off.
		mGuideHasMultipleTravelers = guide != null ? guide.getTravelerIDs().size() > 1 : false;
		mCityID = guide != null ? guide.getCityID() : "";

		// The owner flag and the added-by map are only computed for non-featured guides. Featured
		// or unknown guides leave the map empty.
		if (guide != null && !guide.getFeatured()) {
			mIsOwnerGuide = guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID());
			List<UserModel> travelers = ContentManager.getInstance().getTravelers(guideID);
			Map<String, UserModel> travelerMap = new HashMap<String, UserModel>();
			for (UserModel traveler : travelers) {
				travelerMap.put(traveler.getID(), traveler);
			}
			for (PlaceModel place : objects) {
				// A place whose adder is not among the loaded travelers still gets a key with a
				// null value. So the map is non-empty whenever a non-featured guide has places,
				// and getView hides the avatar for the null entries.
				mPlaceAddedByMap.put(place.getID(), travelerMap.get(guide.getAddedByID(place.getID())));
			}
		} else {
			mIsOwnerGuide = false;
		}

		set(objects);
	}

	/**
	 * Stored and passed to the thumbnail and partner-logo downloads made by later getView calls.
	 */
	public void setImageSyncEnabled(boolean imageSyncEnabled) {
		mImageSyncEnabled = imageSyncEnabled;
	}

	/**
	 * The add button is a tablet control, shown only for guides the user does not own or travel
	 * on. Phones get the added-to-guide tick instead.
	 */
	protected boolean useAddButton() {
		return !mIsOwnerGuide && DeviceUtils.isTablet(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// New rows are inflated from the constructor's layout ID and their subviews cached in the
		// tag. Recycled rows reuse that holder, so each bind overwrites what a previous place
		// left.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(mAdapterLayoutID, parent, false);
			if (mItemBackgroundColor != 0) {
				convertView.setBackgroundColor(mItemBackgroundColor);
			}
			vh = new ViewHolder();
			// Any lookup may be null when the chosen layout lacks that ID, which is why the blocks
			// below check their view first.
			vh.title = (TextView)convertView.findViewById(R.id.list_item_venue_title);
			vh.tagline = (TextView)convertView.findViewById(R.id.list_item_venue_tagline);
			vh.travelersInfo = convertView.findViewById(R.id.travelers_info_layout);
			vh.compassArrowIcon = (TextView)convertView.findViewById(R.id.compass_arrow_icon_image);
			vh.distance = (TextView)convertView.findViewById(R.id.list_item_venue_distance);
			vh.image = (ImageView)convertView.findViewById(R.id.list_item_venue_image);
			vh.travelerImage = (ImageView)convertView.findViewById(R.id.list_item_traveler_image);
			vh.travelerName = (TextView)convertView.findViewById(R.id.list_item_traveler_name);
			vh.placeCommentCount = (TextView)convertView.findViewById(R.id.place_comment_count);
			vh.categoryIcon = (ImageView)convertView.findViewById(R.id.category_header_icon);
			vh.placeFlagDescription = (TextView)convertView.findViewById(R.id.place_flag_description);
			vh.newOnStay = (TextView)convertView.findViewById(R.id.place_flag_new_on_stay);
			vh.addedToGuideTick = convertView.findViewById(R.id.added_to_guide_tick);
			vh.restore = convertView.findViewById(R.id.list_item_venue_restore);
			vh.add = (Button)convertView.findViewById(R.id.list_item_venue_add);
			vh.partnerLogo = (ImageView) convertView.findViewById(R.id.list_item_partner_logo);
			vh.listItemPartnerLogoContainer = convertView.findViewById(R.id.list_item_partner_logo_aspect_ratio);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		PlaceModel place = getItem(position);
		if (vh.title != null) {
			vh.title.setText(place.getName());
			// In featured guides the title gets the base top margin
			if (mVenueInFeaturedGuide) {
				// getDimension returns pixels as a float. The cast truncates it before it becomes
				// the top margin, and the other three margins are kept.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.title.getLayoutParams();
				int height = (int) vh.title.getContext().getResources().getDimension(R.dimen.marginBase);
				params.setMargins(params.leftMargin, height,
						params.rightMargin, params.bottomMargin);
				vh.title.setLayoutParams(params);
			}
		}
		if (vh.placeFlagDescription != null) {
			// Landmark takes precedence over recommended. A recommended place with 3 brand reviews
			// gets the combined HTML string; with 0 or 1 it gets the plain locals-pick text.
			if (place.getIsLandmark()) {
				vh.placeFlagDescription.setText(R.string.famous);
				vh.placeFlagDescription.setTextColor(getContext().getResources().getColor(R.color.blue));
			} else if (place.getIsRecommended()) {
				int commentsCount = place.getBrandReviewsCount();
				if (commentsCount > 1) {
					vh.placeFlagDescription.setText(Html.fromHtml(getContext().getString(
						R.string.locals_pick_combo, place.getBrandReviewsCount())));
				} else {
					vh.placeFlagDescription.setText(R.string.locals_pick);
				}
				vh.placeFlagDescription.setTextColor(getContext().getResources().getColor(R.color.magenta));
			}
			// The label shows for highlight, landmark or recommended places and is gone otherwise.
			vh.placeFlagDescription.setVisibility(place.getIsHighlight() || place.getIsLandmark() || place.getIsRecommended() ? View.VISIBLE : View.GONE);
		}
		if (vh.newOnStay != null) {
			vh.newOnStay.setVisibility(place.isNewOnStay() ? View.VISIBLE : View.GONE);
		}
		// Fallback chain for the second line: the tagline, then the address if the tagline is
		// empty, then the description. The result is rendered as HTML.
		String tagline = place.getTagline();
		if (tagline.length() <= 0) {
			tagline = place.getAddress();
		}
		if (tagline.length() <= 0) {
			tagline = place.getDescription();
		}
		if (vh.tagline != null) {
			vh.tagline.setText(Html.fromHtml(tagline));
		}
		String url = place.getLargestThumbnail();
		// Loads the largest thumbnail into the image view at mImageWidth, passing the generic
		// placeholder, the white category drawable and a local file path derived from the URL.
		StayApplication.mImageDownloader.download(
				url, vh.image, true, R.drawable.placeholder_placelistadapter,
				getCategoryResId(place.getCategoryID(), false),
				place.toLocalFile(url), mImageWidth, -1, mImageSyncEnabled, false);
		
		if (vh.partnerLogo != null) {
			final String brandCode = place.getBrandCode();
			// A brand code that is empty after trimming counts as absent, which hides both the
			// logo and its container.
			vh.partnerLogo.setVisibility(brandCode != null && brandCode.trim().length() > 0 ? View.VISIBLE : View.GONE);
			vh.listItemPartnerLogoContainer.setVisibility(brandCode != null && brandCode.trim().length() > 0 ? View.VISIBLE : View.GONE);

			if (brandCode != null && brandCode.trim().length() > 0) {
				SubBrandModel subBrand = ContentManager.getInstance().getSubBrand(brandCode);
				// An unknown brand code keeps the logo visible but clears its image.
				if (subBrand != null) {
					final String subBrandIcon = subBrand.getLogoColor();
						StayApplication.mImageDownloader.download(
								subBrandIcon, vh.partnerLogo, true, R.drawable.placeholder_placelistadapter,
								getCategoryResId(place.getCategoryID(), false),
								subBrand.toLocalFile(subBrandIcon), mImageWidth, -1, mImageSyncEnabled, false);
				} else {
					vh.partnerLogo.setImageDrawable(null);
				}
			}
		}

		if (vh.distance != null) {
			double latitude = 0;
			double longitude = 0;
			boolean latLongOK = false;
			// Coordinates arrive as strings. An unparsable value leaves latLongOK false, so the
			// distance is hidden.
			try {
				latitude = Double.parseDouble(place.getLatitude());
				longitude = Double.parseDouble(place.getLongitude());
				latLongOK = true;
			} catch (NumberFormatException e) {
			}
			if (mLocation != null && latLongOK) {
				double distance = Utils.getDistance(
						mLocation.getLatitude(), mLocation.getLongitude(), latitude, longitude);
				vh.distance.setText(Utils.formatDistance(distance, getContext()));
				vh.distance.setVisibility(View.VISIBLE);
				if (vh.compassArrowIcon != null) {
					vh.compassArrowIcon.setVisibility(View.VISIBLE);
				}
			} else {
				if (vh.distance != null) {
					vh.distance.setVisibility(View.GONE);
				}
				if (vh.compassArrowIcon != null) {
					vh.compassArrowIcon.setVisibility(View.GONE);
				}
				// The travelers info block is hidden only in this branch and is left untouched
				// when a distance is shown.
				if (vh.travelersInfo != null) {
					vh.travelersInfo.setVisibility(View.GONE);		
				}		
			}
		}
		if (vh.travelerImage != null) {
			// Avatars need both a non-empty added-by map (a non-featured guide with places) and
			// more than one traveler.
			if (!mPlaceAddedByMap.isEmpty() && mGuideHasMultipleTravelers) {
				UserModel traveler = mPlaceAddedByMap.get(place.getID());
				if (traveler == null) {
					vh.travelerImage.setVisibility(View.GONE);
					vh.travelerName.setVisibility(View.GONE);
				} else {
					vh.travelerImage.setVisibility(View.VISIBLE);
					vh.travelerName.setVisibility(View.VISIBLE);
					ImageDownloader.Download download = new ImageDownloader.Download(
						vh.travelerImage, traveler.getImage());
					download.placeholderDrawable = vh.travelerImage.getContext().getResources().
						getDrawable(R.drawable.travelers_circular_avtar_rectangle);
					download.width = vh.travelerImage.getMeasuredWidth();
					download.height = vh.travelerImage.getMeasuredHeight();
					// Whether the avatar may be fetched over the network follows ContentManager's
					// sync setting, not mImageSyncEnabled.
					download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
					download.roundCornerRadius = vh.travelerImage.getContext().getResources().
								getDimensionPixelSize(R.dimen.avatarSmaller);
					download.localFile = traveler.toLocalFile(traveler.getImage());
					StayApplication.mImageDownloader.download(download);
					vh.travelerName.setText(traveler.getFirstName());
				}
			} else {
				vh.travelerImage.setVisibility(View.GONE);
				vh.travelerName.setVisibility(View.GONE);
			}			
		}
		if (vh.placeCommentCount != null) {
			int count = place.getCommentCount();
			// The count is passed as a string argument, e.g. 4 fills rating_count with "4". A
			// count of zero hides the view.
			vh.placeCommentCount.setText(
					getContext().getResources().getString(R.string.rating_count, Integer.toString(count)));
			vh.placeCommentCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}

		// The category header uses the blue icon variant; the thumbnail download above passes the
		// white one.
		if (vh.categoryIcon != null) {
			vh.categoryIcon.setImageResource(
					getCategoryResId(place.getCategoryID(), true));
		}
		if (vh.addedToGuideTick != null) {
			// Phone-only tick for places already in one of the user's guides. It is skipped when
			// viewing a guide the user owns or travels on.
			if (!DeviceUtils.isTablet(getContext()) && !mIsOwnerGuide && ContentManager.getInstance().isPlaceAddedToAnyUserGuide(EditOperation.toTypePlaceID(place))) {
				vh.addedToGuideTick.setVisibility(View.VISIBLE);
			} else {
				vh.addedToGuideTick.setVisibility(View.GONE);
			}		
		}
		if (vh.restore != null) {
			// The shared listener can read the place and guide IDs from these tags to tell which
			// row was tapped.
			vh.restore.setOnClickListener(mOnClickListener);
			vh.restore.setTag(R.id.RESTORE_PLACE_TAG, place.getID());
			vh.restore.setTag(R.id.RESTORE_GUIDE_TAG, mGuideID);
		}
		if (vh.add != null) {
			if (useAddButton()) {
				vh.add.setVisibility(View.VISIBLE);
				String text;
				boolean selected;
				text = Utils.mergeIconFontAndText(getContext().getString(R.string.ic_action_add),
						getContext().getString(R.string.add).toUpperCase()).toString();
				selected = false;
				if (mIsOwnerGuide) {
					text = getContext().getResources().getString(R.string.ic_status_tick);
					selected = true;
				} else if (ContentManager.getInstance().getCityUserGuidesContainingPlace(mCityID, EditOperation.toTypePlaceID(place)) > 0) {
					text = getContext().getResources().getString(R.string.ic_status_tick);
					selected = true;
				}
				vh.add.setText(text);
				vh.add.setSelected(selected);
				vh.add.setOnClickListener(mOnClickListener);
				// The tag carries the typed place ID for the shared click listener.
				vh.add.setTag(R.id.ADD_PLACE_TYPEPLACEID_TAG, EditOperation.toTypePlaceID(place));

			} else {
				vh.add.setVisibility(View.GONE);
			}
		}
		return convertView;
	}	
		
	/**
	 * Maps a numeric category ID string to a drawable. blue picks the blue variant, otherwise the
	 * white one. Unparsable input becomes 0 and, like any unlisted number, gets the other icon:
	 * "7" gives cat07, "abc" gives other.
	 */
	private int getCategoryResId(String categoryId, boolean blue) {
		int catId = 0;
		try {
			catId = Integer.parseInt(categoryId);
		} catch (NumberFormatException e) {
		}
		int id = 0;
		switch (catId) {
		case 0:
		default:
			id = blue ? R.drawable.categories_scaled_other : R.drawable.categories_scaled_other_white;
			break;
		case 1:
			id = blue ? R.drawable.categories_scaled_cat01 : R.drawable.categories_scaled_cat01_white;
			break;
		case 2:
			id = blue ? R.drawable.categories_scaled_cat02 : R.drawable.categories_scaled_cat02_white;
			break;
		case 3:
			id = blue ? R.drawable.categories_scaled_cat03 : R.drawable.categories_scaled_cat03_white;
			break;
		case 4:
			id = blue ? R.drawable.categories_scaled_cat04 : R.drawable.categories_scaled_cat04_white;
			break;
		case 5:
			id = blue ? R.drawable.categories_scaled_cat05 : R.drawable.categories_scaled_cat05_white;
			break;
		case 6:
			id = blue ? R.drawable.categories_scaled_cat06 : R.drawable.categories_scaled_cat06_white;
			break;
		case 7:
			id = blue ? R.drawable.categories_scaled_cat07 : R.drawable.categories_scaled_cat07_white;
			break;
		case 8:
			id = blue ? R.drawable.categories_scaled_cat08 : R.drawable.categories_scaled_cat08_white;
			break;
		case 9:
			id = blue ? R.drawable.categories_scaled_cat09 : R.drawable.categories_scaled_cat09_white;
			break;
		case 10:
			id = blue ? R.drawable.categories_scaled_cat10 : R.drawable.categories_scaled_cat10_white;
			break;
		case 11:
			id = blue ? R.drawable.categories_scaled_cat11 : R.drawable.categories_scaled_cat11_white;
			break;
		case 12:
			id = blue ? R.drawable.categories_scaled_cat12 : R.drawable.categories_scaled_cat12_white;
			break;
		case CategoryModel.LocalCategoryFacebookInt:
			id = blue ? R.drawable.categories_scaled_facebook : R.drawable.categories_scaled_facebook_white;
			break;
		}
		return id;
	}
	
	/**
	 * Static counterpart that returns large white icons only. It parses the same way. It has no
	 * case for the local Facebook category, whose value must differ from 0 to 12 for the switch
	 * above to compile, so that category gets the other icon.
	 */
	public static int getBigCategoryResId(String categoryId) {
		int catId = 0;
		try {
			catId = Integer.parseInt(categoryId);
		} catch (NumberFormatException e) {
		}
		int id = 0;
		switch (catId) {
		case 0:
		default:
			id = R.drawable.categories_scaled_big_other_white;
			break;
		case 1:
			id = R.drawable.categories_scaled_big_cat01_white;
			break;
		case 2:
			id = R.drawable.categories_scaled_big_cat02_white;
			break;
		case 3:
			id = R.drawable.categories_scaled_big_cat03_white;
			break;
		case 4:
			id = R.drawable.categories_scaled_big_cat04_white;
			break;
		case 5:
			id = R.drawable.categories_scaled_big_cat05_white;
			break;
		case 6:
			id = R.drawable.categories_scaled_big_cat06_white;
			break;
		case 7:
			id = R.drawable.categories_scaled_big_cat07_white;
			break;
		case 8:
			id = R.drawable.categories_scaled_big_cat08_white;
			break;
		case 9:
			id = R.drawable.categories_scaled_big_cat09_white;
			break;
		case 10:
			id = R.drawable.categories_scaled_big_cat10_white;
			break;
		case 11:
			id = R.drawable.categories_scaled_big_cat11_white;
			break;
		case 12:
			id = R.drawable.categories_scaled_big_cat12_white;
			break;
		}
		return id;
	}
	
	/**
	 * Caches row subviews so recycled rows skip findViewById. Any field may be null, depending on
	 * the inflated layout.
	 */
	static class ViewHolder {
		TextView title;
		TextView tagline;
		View travelersInfo;
		TextView compassArrowIcon;
		TextView distance;
		ImageView image;
		ImageView travelerImage;
		TextView travelerName;
		TextView placeCommentCount;
		ImageView categoryIcon;
		TextView placeFlagDescription;
		TextView newOnStay;
		View addedToGuideTick;
		View restore;
		Button add;
		ImageView partnerLogo;
		View listItemPartnerLogoContainer;
	}
}
