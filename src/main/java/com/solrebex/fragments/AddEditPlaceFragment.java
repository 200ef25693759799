/*
 * Screen for creating a place in a city or editing an existing one: its name, description, contact
 * fields, category, map position and photos. newInstance puts the city, guide and interaction IDs
 * plus any extras into the arguments. onActivityCreated reads them, loads an existing place on the
 * calling thread, restores saved state, sets up the map, picks a fallback position and wires the
 * listeners, the category broadcast receiver and the drawer listener. The m* fields hold the
 * form's state: updateView copies them into the views, and onSaveInstanceState and onSaveClicked
 * copy view text back. Saving checks that there is a name and that the position lies inside the
 * map's accessible region, then updates the place, adds it to a guide or creates a guide around
 * it, and finishes the host activity. While a drawer hosts the fragment, it cannot close until the
 * changes are saved or the user chooses to discard them.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.Point;
import com.obnolin.mapkit.TapListener;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.solrebex.DeviceUtils;
import com.solrebex.IntentUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayHandlers;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.adapters.CategoryListAdapter;
import com.solrebex.adapters.GalleryImageAdapter;
import com.solrebex.components.ColumnDrawerLayout;
import com.solrebex.components.StayMapView;
import com.solrebex.content.ContentManager;
import com.solrebex.map.StayPOI;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TextWatcher so the title field drives the toolbar title, TapListener so map taps open
 * the location picker, and OnClickListener for the form's buttons and fields.
 */
public class AddEditPlaceFragment extends StayFragment implements TextWatcher, TapListener, View.OnClickListener {

	// logging tag
	private static final String TAG = "AddEditPlaceFragment";

	/**
	 * Built with a custom tooltip view in onActivityCreated and cancelled in onPause, so
	 * onActivityCreated must have run before the fragment pauses.
	 */
	private Toast mToast;

	// Dialog IDs for categories and images
	private static final int SELECT_CATEGORY_DIALOG = 100;
	/**
	 * Like the other dialog IDs, this value is a key into mDialogs; its gallery variant is chosen
	 * when the camera feature exists and no image is current.
	 */
	private static final int SELECT_IMAGES_DIALOG = 101;
	/**
	 * Chosen instead when getCurrentImageID finds a non-blank ID for the image shown in the
	 * gallery; it adds a third "remove" item.
	 */
	private static final int SELECT_IMAGES_DIALOG_WITH_REMOVE_OPTION = 102;

	// bundle keys
	private static final String BUNDLE_NAME = "BUNDLE_NAME";
	private static final String BUNDLE_DESCRIPTION = "BUNDLE_DESCRIPTION";
	private static final String BUNDLE_ADDRESS = "BUNDLE_ADDRESS";
	private static final String BUNDLE_PHONE = "BUNDLE_PHONE";
	private static final String BUNDLE_WEBSITE = "BUNDLE_WEBSITE";
	private static final String BUNDLE_EMAIL = "BUNDLE_EMAIL";
	private static final String BUNDLE_CATEGORY_ID = "BUNDLE_CATEGORY_ID";
	/**
	 * Latitude and longitude are written as a pair, and onActivityCreated restores the position
	 * only when both keys are present.
	 */
	private static final String BUNDLE_LATITUDE = "BUNDLE_LATITUDE";
	private static final String BUNDLE_LONGITUDE = "BUNDLE_LONGITUDE";
	private static final String BUNDLE_PLACE_TYPE = "BUNDLE_PLACE_TYPE";

	// zoom level
	private static final double mZoomLevel = 3.3333333333333335e-05;

	/**
	 * Static, so one value is shared by every instance; onActivityCreated clears it, then
	 * setPlaceData or the saved bundle sets it, and it is passed along on image upload and
	 * removal.
	 */
	private static String mPlaceType = null;

	// IDs of the city, place and guide being edited
	private String mCityID;
	/**
	 * Non-null means edit mode: saving calls updateUserPlace and each new image is uploaded at
	 * once in uploadPlaceImage.
	 */
	private String mPlaceID;
	/**
	 * Guide a new place is added to; if getAnyCompleteGuide returns nothing for it, saving creates
	 * a new guide with a default name instead.
	 */
	private String mGuideID;

	// broadcast receivers
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Kept so onDestroy can unregister the same receiver from the same manager.
	 */
	private LocalBroadcastManager mBroadcastManager = null;
	/**
	 * Set only when the host activity has a ColumnDrawerLayout with ID drawer_layout;
	 * mDrawerListener is attached to it and removed in onDestroy.
	 */
	private ColumnDrawerLayout mDrawerLayout;
	// show the category dialog once the categories have been fetched
	private boolean mDelayedShowCategoryDialog = false;

	// place data
	private String mName = null;
	/**
	 * The fields below are the form's source of truth for updateView; text typed in a view reaches
	 * them only in onSaveInstanceState or onSaveClicked.
	 */
	private String mDescription = null;
	private String mAddress = null;
	private String mPhone = null;
	private String mWebsite = null;
	private String mEmail = null;
	private String mCategoryID = null;
	/**
	 * Filled in this order of precedence: from the arguments, from the loaded place, from saved
	 * state, from the last known device location if it lies inside the city, and finally from the
	 * city centre; it stays null if every step fails.
	 */
	private GeoPoint mPosition = null;
	// images
	private String mImagePath = null;
	/**
	 * Path returned by IntentUtils.captureImage when the camera is launched; it is read when
	 * REQUEST_CAPTURE_IMAGE returns and is cleared on every outcome.
	 */
	private String mCapturePath = null;
	/**
	 * Images shown in the gallery: setPlaceData replaces the list, new photos are appended, and
	 * removePicture drops entries by ID.
	 */
	private List<ImageModel> mImages = new ArrayList<ImageModel>();

	/**
	 * Set after a photo is appended so the rebuilt gallery jumps to its end; nothing in this class
	 * clears it, so later rebuilds also jump to the end.
	 */
	private boolean mSlideToLastImage = false;

	/**
	 * The extras are merged after the three IDs, so a key of the same name in extras replaces
	 * them; the place ID and coordinates read in onActivityCreated can only arrive through extras.
	 */
	static public AddEditPlaceFragment newInstance(final String cityID, final String guideID, final String interactAction, final Bundle extras) {
		AddEditPlaceFragment fragment = new AddEditPlaceFragment();

		final Bundle args = new Bundle(7);
		args.putString("com.solrebex.city_id", cityID);
		args.putString("com.solrebex.guide_id", guideID);
		args.putString("com.solrebex.action.interact_action", interactAction);
		if (extras != null) {
			args.putAll(extras);
		}
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Called when the fragment's UI is about to be drawn to screen.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The toolbar is configured only when the host is an AppCompatActivity; otherwise the
		// inflated layout is returned unchanged.
		View v = inflater.inflate(R.layout.add_edit_place_fragment, container, false);

		if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
			Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);

			ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(), getString(R.string.add_place_title),
					toolbar, !DeviceUtils.isTablet(getActivity()), false);
		}

		return v;
	}

	/**
	 * Initialize the AddPlace fragment. Restores any saved data and sets any
	 * listeners.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// getArguments() is dereferenced directly, so the fragment must be created with arguments,
		// as newInstance does.
		mCityID = getArguments().getString("com.solrebex.city_id");
		mGuideID = getArguments().getString("com.solrebex.guide_id");
		mPlaceID = getArguments().getString("com.solrebex.place_id");

		// -1.0 marks a missing coordinate, so a position is built only when both values differ
		// from it; for example, 52.5 and 13.4 give a GeoPoint, but a latitude of exactly -1.0
		// counts as missing.
		double latitude = getArguments().getDouble("com.solrebex.place_latitude", -1.0);
		double longitude = getArguments().getDouble("com.solrebex.place.longitude", -1.0);
		if (latitude != -1.0 && longitude != -1.0) {
			mPosition = new GeoPoint(latitude, longitude);
		}

		// Resets the static place type so that a value left by an earlier instance is not used
		// before this place or the saved state sets it.
		mIgnoreAndClose = false;
		mPlaceType = null;

		// The place is loaded before the saved bundle is read, so the bundle's values then replace
		// the loaded ones; a key that was not saved turns its field into null.
		if (mPlaceID != null) {
			populateFromPlace(mPlaceID);
		}

		// Try to restore old data from saved instance state
		if (savedInstanceState != null) {
			if (mCityID == null) {
				mCityID = savedInstanceState.getString("com.solrebex.city_id");
			}
			if (mGuideID == null) {
				mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
			}
			if (mPlaceID == null) {
				mPlaceID = savedInstanceState.getString("com.solrebex.place_id");
			}
			mName = savedInstanceState.getString(BUNDLE_NAME);
			mDescription = savedInstanceState.getString(BUNDLE_DESCRIPTION);
			mAddress = savedInstanceState.getString(BUNDLE_ADDRESS);
			mPhone = savedInstanceState.getString(BUNDLE_PHONE);
			mWebsite = savedInstanceState.getString(BUNDLE_WEBSITE);
			mEmail = savedInstanceState.getString(BUNDLE_EMAIL);
			mCategoryID = savedInstanceState.getString(BUNDLE_CATEGORY_ID);

			// A position from the arguments or the loaded place wins over one from saved state,
			// because this line only fills mPosition when it is still null.
			if (mPosition == null && savedInstanceState.containsKey(BUNDLE_LATITUDE) && savedInstanceState.containsKey(BUNDLE_LONGITUDE)) {
				mPosition = new GeoPoint(savedInstanceState.getDouble(BUNDLE_LATITUDE), savedInstanceState.getDouble(BUNDLE_LONGITUDE));
			}

			mPlaceType = savedInstanceState.getString(BUNDLE_PLACE_TYPE);
		}

		// Must run before the fallback below, because insideCity asks the map whether a point lies
		// inside the accessible region that initializeMap sets from the city bounds.
		initializeMap();

		// The device's last known location is used only if it lies inside the city; otherwise the
		// city centre strings are parsed, and a parse failure leaves the position null.
		if (mPosition == null) {
			Location lastPosition = Utils.getLastKnownLocation(getActivity());
			if (lastPosition != null && insideCity(lastPosition.getLatitude(), lastPosition.getLongitude())) {
				mPosition = new GeoPoint(lastPosition.getLatitude(), lastPosition.getLongitude());
			} else {
				CityModel city = ContentManager.getInstance().getCity(mCityID);
				if (city != null) {
					try {
						mPosition = new GeoPoint(Double.parseDouble(city.getLatitude()), Double.parseDouble(city.getLongitude()));
					} catch (NumberFormatException ignore) {
					}
				}
			}
		}

		// setup category text view to open category list
		EditText categoryEditText = (EditText) findViewById(R.id.add_place_category);
		// Removing the key listener and focusability turns the field into a button: a tap reaches
		// onClick and opens the category dialog instead of the keyboard.
		if (categoryEditText != null) {
			categoryEditText.setKeyListener(null);
			categoryEditText.setFocusableInTouchMode(false);
			categoryEditText.setFocusable(false);
			categoryEditText.setOnClickListener(this);
		}

		View selectPlaceCategory = findViewById(R.id.select_place_category);
		if (selectPlaceCategory != null) {
			selectPlaceCategory.setOnClickListener(this);
		}

		// title text box
		EditText completerEdit = (EditText) findViewById(R.id.completeredit);
		// As a TextWatcher, the fragment mirrors every change into the toolbar title through
		// onTextChanged.
		if (completerEdit != null) {
			completerEdit.addTextChangedListener(this);
			completerEdit.setOnClickListener(this);
		}

		// Setup up Save button click listener
		Button saveButton = (Button) findViewById(R.id.save);
		// The button is shown only on tablets; on other devices saving goes through the options
		// menu item, which has the same R.id.save ID and calls the same onSaveClicked.
		if (saveButton != null) {
			saveButton.setOnClickListener(this);
			if (DeviceUtils.isTablet(getActivity())) {
				saveButton.setVisibility(View.VISIBLE);
			} else {
				saveButton.setVisibility(View.GONE);
			}
		}

		// add a click listeners for add picture button
		View addPicturesIcon = findViewById(R.id.add_pictures_icon);
		if (addPicturesIcon != null) {
			addPicturesIcon.setOnClickListener(this);
		}

		// turn on drawing cache for the main layout
		View layout = findViewById(R.id.main_layout);
		if (layout != null) {
			layout.setDrawingCacheEnabled(true);
		}

		// make a toast tool tip pop up
		mToast = new Toast(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		TextView tooltip = (TextView) inflater.inflate(R.layout.toast_tooltip, null);
		if (tooltip != null) {
			tooltip.setText(R.string.add_place_tooltip);
			mToast.setView(tooltip);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}

		// Paired with the unregister call in onDestroy; it must be registered before
		// showCategoriesDialog can wait on a category fetch.
		registerReceiver();

		Utils.forceTileMode(findViewById(R.id.add_place_root));

		View drawerLayout = getActivity().findViewById(R.id.drawer_layout);
		// With the listener attached, every attempt to close the drawer goes through
		// canCloseDrawer, which blocks the close until the changes are saved or discarded.
		if (drawerLayout != null && drawerLayout instanceof ColumnDrawerLayout) {
			mDrawerLayout = (ColumnDrawerLayout) drawerLayout;
			mDrawerLayout.addDrawerListener(mDrawerListener);
		}
	}

	/**
	 * Loads the place synchronously on the calling thread.
	 */
	protected void populateFromPlace(String placeID) {
		// Called from onActivityCreated, so this load blocks the UI thread; the category fetch is
		// started so updateView can resolve the category name. The toolbar shows the place name,
		// or edit_place when the place is null or its name is empty.
		PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, placeID);
		ContentManager.getInstance().fetchCategories();
		setPlaceData(place);
		ToolbarUtils.updateTitleText(getActivity(),
				(place != null ? (place.getName() != null && place.getName().length() > 0 ? place.getName() : getString(R.string.edit_place)) : getString(R.string.edit_place)));

	}

	/**
	 * Builds a new adapter on every call from the current mImages, and hides the pager when the
	 * list is empty.
	 */
	private void updatePlaceImages() {
		// sets horizontal scrolling gallery for the place images
		ViewPager placeImageLayout = (ViewPager) findViewById(R.id.place_image);
		if (placeImageLayout != null) {
			if (mImages != null && mImages.size() > 0) {
				boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(mCityID, false);
				GalleryImageAdapter galleryImageAdapter = new GalleryImageAdapter(getActivity(), mImages, placeImageLayout, 0,
						mCityID, imageSyncEnabled, false, R.drawable.placeholder_placedetail, false);
				placeImageLayout.setAdapter(galleryImageAdapter);

				if (mSlideToLastImage) {
					// Passing the adapter's count moves the gallery to its end, where the newest
					// image was appended.
					galleryImageAdapter.setCurrentImage(galleryImageAdapter.getCount());
				}

				placeImageLayout.setVisibility(View.VISIBLE);
			} else {
				placeImageLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates all views with the current place data.
	 */
	protected void updateView() {
		// Overwrites the text of every edit field with the field values, so anything typed but not
		// yet copied back is replaced; it runs on resume, after an activity result changes state,
		// and from setPlaceData.
		updatePlaceImages();

		getActivity().supportInvalidateOptionsMenu();

		// views used to keep the title legible
		View gradient = findViewById(R.id.place_image_name_overlay);
		if (gradient != null) {
			// The legibility overlay shows only when a main image path exists, whether from the
			// place or from the last added photo.
			gradient.setVisibility(mImagePath != null ? View.VISIBLE : View.INVISIBLE);
		}

		// map
		StayMapView map = (StayMapView) findViewById(R.id.map);
		if (map != null && mPosition != null) {
			map.setPosition(mPosition.latitude, mPosition.longitude);
			// The marker carries only the position and category ID, so its icon follows the
			// category; an unset category is passed as an empty string.
			map.setPOI(
					new StayPOI(mPosition, "", "", "", (mCategoryID != null ? mCategoryID : ""), "", 1, ""));
			map.setShowUserPosition(true);
		}

		// place category
		EditText category = (EditText) findViewById(R.id.add_place_category);
		if (category != null) {
			// iterates through all possible categories to assign the correct
			// icon & string to category
			List<CategoryModel> categoryList = ContentManager.getInstance().getCategories();
			boolean foundCategory = false;
			// Linear scan by ID; a null mCategoryID matches nothing and falls through to the
			// default CategoryModel's name, the same "Other" entry the category dialog appends.
			for (CategoryModel c : categoryList) {
				if (c.getID().equals(mCategoryID)) {
					category.setText(c.getSingularName());
					foundCategory = true;
					setCategoryIcon(mCategoryID);
					break;
				}
			}

			if (!foundCategory) {
				category.setText(new CategoryModel().getSingularName());
				setCategoryIcon(mCategoryID);
			}
		}

		// title
		EditText completerEdit = (EditText) findViewById(R.id.completeredit);
		if (completerEdit != null) {
			completerEdit.setText(mName);
		}

		// description
		EditText description = (EditText) findViewById(R.id.add_place_description);
		if (description != null) {
			description.setText((mDescription == null ? "" : mDescription));
		}

		// add more info
		EditText webAddress = (EditText) findViewById(R.id.web_address);
		if (webAddress != null) {
			webAddress.setText((mWebsite != null ? mWebsite : ""));
		}

		EditText email = (EditText) findViewById(R.id.email);
		if (email != null) {
			email.setText((mEmail != null ? mEmail : ""));
		}

		EditText phoneNo = (EditText) findViewById(R.id.phone_no);
		if (phoneNo != null) {
			phoneNo.setText((mPhone != null ? mPhone : ""));
		}
	}

	/**
	 * Register for updates from the ContentManager.
	 */
	private void registerReceiver() {
		// Local broadcasts from the content layer: CHANGED shows the category dialog if a show is
		// pending, FAILED only clears the pending flag so a later tap fetches again.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.content.CATEGORIES_CHANGED");
		filter.addAction("com.solrebex.content.CATEGORIES_FAILED");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action != null) {
					if (action.equals("com.solrebex.content.CATEGORIES_CHANGED")) {
						// mDelayedShowCategoryDialog is set by showCategoriesDialog when no
						// categories were cached at tap time.
						if (mDelayedShowCategoryDialog) {
							showDialog(SELECT_CATEGORY_DIALOG);
						}
						mDelayedShowCategoryDialog = false;
					} else if (action.equals("com.solrebex.content.CATEGORIES_FAILED")) {
						mDelayedShowCategoryDialog = false;
					}
				}
			}
		};

		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mCityID != null) {
			outState.putString("com.solrebex.city_id", mCityID);
		}
		if (mGuideID != null) {
			outState.putString("com.solrebex.guide_id", mGuideID);
		}
		if (mPlaceID != null) {
			outState.putString("com.solrebex.place_id", mPlaceID);
		}

		EditText completerEdit = (EditText) findViewById(R.id.completeredit);
		if (completerEdit != null) {
			// Each text field is copied back only when it is non-empty, so clearing a field keeps
			// the earlier value: with mName "Cafe" and the title field cleared, "Cafe" is saved.
			mName = (completerEdit.getText().toString().length() == 0 ? mName : completerEdit.getText().toString());
		}
		if (mName != null) {
			outState.putString(BUNDLE_NAME, mName);
		}

		EditText descriptionEditor = (EditText) findViewById(R.id.add_place_description);
		if (descriptionEditor != null) {
			mDescription = (descriptionEditor.getText().toString().length() == 0 ? mDescription : descriptionEditor.getText().toString());
		}

		EditText phoneNo = (EditText) findViewById(R.id.phone_no);
		if (phoneNo != null) {
			mPhone = (phoneNo.getText().toString().length() == 0 ? mPhone : phoneNo.getText().toString());
		}

		EditText email = (EditText) findViewById(R.id.email);
		if (email != null) {
			mEmail = (email.getText().toString().length() == 0 ? mEmail : email.getText().toString());
		}

		EditText webAddress = (EditText) findViewById(R.id.web_address);
		if (webAddress != null) {
			mWebsite = (webAddress.getText().toString().length() == 0 ? mWebsite : webAddress.getText().toString());
		}

		// Only non-null values are written; on restore, a missing key reads back as null.
		if (mDescription != null) {
			outState.putString(BUNDLE_DESCRIPTION, mDescription);
		}
		if (mAddress != null) {
			outState.putString(BUNDLE_ADDRESS, mAddress);
		}
		if (mPhone != null) {
			outState.putString(BUNDLE_PHONE, mPhone);
		}
		if (mWebsite != null) {
			outState.putString(BUNDLE_WEBSITE, mWebsite);
		}
		if (mEmail != null) {
			outState.putString(BUNDLE_EMAIL, mEmail);
		}
		if (mCategoryID != null) {
			outState.putString(BUNDLE_CATEGORY_ID, mCategoryID);
		}
		if (mPosition != null) {
			outState.putDouble(BUNDLE_LATITUDE, mPosition.latitude);
			outState.putDouble(BUNDLE_LONGITUDE, mPosition.longitude);
		}
		if (mPlaceType != null) {
			outState.putString(BUNDLE_PLACE_TYPE, mPlaceType);
		}
	}

	/**
	 * Adds the map data provider, sets the accessible region and current
	 * position and configures the map.
	 */
	protected void initializeMap() {
		// The provider lookup blocks, and any exception from it or from addDataProvider is
		// swallowed, so the map is still configured without map data.
		StayMapView map = (StayMapView) findViewById(R.id.map);

		// Get the preloaded map data provider
		StayApplication app = (StayApplication) getActivity().getApplication();
		FIDataProvider provider = null;
		try {
			provider = app.getMapProviderBlocking(mCityID);
		} catch (Exception ignore) {
		}

		if (map != null) {
			if (provider != null) {
				try {
					map.addDataProvider(provider);
				} catch (Exception ignore) {
				}
			}

			// Load city information
			CityModel city = ContentManager.getInstance().getCity(mCityID);
			if (city != null) {
				// The city bounds become the accessible region that insideCity checks; the map
				// centres on mPosition, or on the parsed city centre when there is none.
				map.setAccessibleRegion(city.getNorth(), city.getSouth(), city.getWest(), city.getEast());
				try {
					if (mPosition != null) {
						map.setPosition(mPosition.latitude, mPosition.longitude);
					} else {
						map.setPosition(Double.parseDouble(city.getLatitude()), Double.parseDouble(city.getLongitude()));
					}
				} catch (NumberFormatException ignore) {
				}
			}

			// configure map
			map.setViewMode(StayMapView.ViewMode.Static);
			map.setShowLoadProgress(true);
			map.setScale(mZoomLevel);
			// Taps reach consumeTap, which forwards them to onClick as a click on the map to open
			// the location picker.
			map.setTapListener(this); // this fragment handles taps on the map
			map.setUseBitmapMode(true);
			map.addZoomLevel(StayPOI.FLAG_MYGUIDES, false,0.0,Double.MAX_VALUE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes every view from the fields, picking up changes made in onActivityResult, which
		// runs before onResume.
		updateView();

		StayMapView map = (StayMapView) findViewById(R.id.map);
		if (map != null) {
			map.onResume();
		}
	}

	@Override
	public void onPause() {
		// mToast is dereferenced without a check, so it relies on onActivityCreated having built
		// it.
		mToast.cancel();

		StayMapView map = (StayMapView) findViewById(R.id.map);
		if (map != null) {
			map.onPause();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Tracked events are flushed, and the drawer listener is removed and nulled so
		// canCloseDrawer can no longer run against this destroyed fragment.
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}

		Tracker.flush();

		if (mDrawerLayout != null && mDrawerListener != null) {
			mDrawerLayout.removeDrawerListener(mDrawerListener);
			mDrawerListener = null;
		}

		super.onDestroy();
	}

	/**
	 * Creates the options menu for the fragment.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_place_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handles a click on one of the choices in the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// The save item is handled here and returns true; any other item goes to the superclass.
		switch (item.getItemId()) {
			case R.id.save:
				onSaveClicked();
				return true;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * This happens when the user clicks on the save button.
	 */

	public void onSaveClicked() {
		// The title is read from the editor only while its completerbar container is visible;
		// otherwise the current mName is kept.
		EditText nameEditor = (EditText) findViewById(R.id.completeredit);
		View editorContainer = findViewById(R.id.completerbar);
		if (nameEditor != null && editorContainer != null && editorContainer.getVisibility() == View.VISIBLE) {
			mName = nameEditor.getText().toString();
		}

		EditText descriptionEditor = (EditText) findViewById(R.id.add_place_description);
		if (descriptionEditor != null) {
			mDescription = descriptionEditor.getText().toString();
		}

		// title must be entered before saving
		if (mName == null || mName.length() == 0) {
			Toast.makeText(getActivity(), getResources().getString(R.string.title_missing), Toast.LENGTH_SHORT).show();
		} else {
			// The second check: a missing position or one outside the map's accessible region
			// stops the save with a toast and leaves the activity open.
			if (mPosition == null || !insideCity(mPosition.latitude, mPosition.longitude)) {
				Toast.makeText(getActivity(), "Location outside city borders", Toast.LENGTH_SHORT).show();
			} else {
				// Get the optional web address if set by user
				EditText webAddress = (EditText) findViewById(R.id.web_address);
				if (webAddress != null) {
					mWebsite = webAddress.getText().toString();
				}

				EditText email = (EditText) findViewById(R.id.email);
				if (email != null) {
					mEmail = email.getText().toString();
				}

				EditText phoneNo = (EditText) findViewById(R.id.phone_no);
				if (phoneNo != null) {
					mPhone = phoneNo.getText().toString();
				}

				// get the guide that the place is added to
				GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);

				// The thumbnail is made from mImagePath, the place's main image or the last photo
				// added here, at 100 by 56.
				String resizedThumbnailImage = Utils.resizeAndSaveImage(mImagePath, 100, 56);

				// Three outcomes: an existing place is updated without image paths, since its
				// photos were uploaded one by one as they were added; otherwise the place goes to
				// the found guide, or into a newly created guide.
				if (mPlaceID != null) {
					ContentManager.getInstance().updateUserPlace(mCityID, mGuideID, mPlaceID, mName, mCategoryID, Double.toString(mPosition.latitude),
							Double.toString(mPosition.longitude), mDescription, mAddress, mPhone, mWebsite, mEmail, resizedThumbnailImage,
							"AddEditPlaceFragment");

				} else if (guide != null) { // add place to current guide
					List<String> imagePaths = new ArrayList<String>();
					// pass all images to content manager
					if (mImages != null && mImages.size() > 0) {
						for (ImageModel image : mImages) {
							imagePaths.add(image.getImage());
						}
					}

					TrackingData trackingData = new TrackingData("CreatedNewPlace");
					trackingData.setView("MyGuideView");
					trackingData.setCityID(mCityID);
					trackingData.setSource("Custom");
					trackingData.setGuideID(mGuideID);
					Tracker.track(trackingData);

					String tag = "AddEditPlaceFragment";
					// The last argument is true only when there is a parent fragment that is not a
					// MyGuidesGridFragment.
					ContentManager.getInstance()
							.addUserPlace(mCityID, mGuideID, mName, mCategoryID, Double.toString(mPosition.latitude), Double.toString(mPosition.longitude),
									mDescription, mAddress, mPhone, mWebsite, mEmail, imagePaths, resizedThumbnailImage, tag,
									getParentFragment() != null && !(getParentFragment() instanceof MyGuidesGridFragment));

				} else {
					List<String> imagePaths = new ArrayList<String>();

					if (mImages != null && mImages.size() > 0) {
						for (ImageModel model : mImages) {
							imagePaths.add(model.getImage());
						}
					}

					TrackingData trackingData = new TrackingData("CreatedNewPlace");
					trackingData.setView("MyGuideView");
					trackingData.setCityID(mCityID);
					trackingData.setSource("Custom");
					trackingData.setGuideID(mGuideID);
					Tracker.track(trackingData);

					// no guide yet: create one with a default name
					CityModel city = ContentManager.getInstance().getCity(mCityID);
					// Default title built from the city and the current user for the guide created
					// together with the place.
					String guideTitle = Utils.defaultGuideName(city, ContentManager.getInstance().getUser());

					ContentManager.getInstance().createUserGuideWithUserPlace(mCityID, guideTitle, null, false, mName, mCategoryID,
							Double.toString(mPosition.latitude), Double.toString(mPosition.longitude), mDescription, mAddress, mPhone, mWebsite, mEmail,
							imagePaths, resizedThumbnailImage, "AddEditPlaceFragment",
							getParentFragment() != null && !(getParentFragment() instanceof MyGuidesGridFragment));
				}

				// Close fragment
				mChangesSaved = true;

				// mChangesSaved is now true, so canCloseDrawer allows the close; the result is
				// RESULT_OK and the host activity finishes.
				Utils.hideSoftKeyboard(getActivity(), R.id.completeredit);
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}
	}

	/**
	 * Displays a confirmation dialog asking user to decide if changes should be
	 * saved before closing the fragment.
	 */
	protected void showCloseConfirmDialog() {
		// Save runs onSaveClicked, which can still fail validation and keep the drawer open; Close
		// discards; Cancel only dismisses the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(getResources().getString(R.string.edit_place_save_dialog_title));
		dialog.setMessage(getResources().getString(R.string.edit_place_save_dialog_message));
		dialog.setPositiveButton(R.string.dialog_button_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSaveClicked();
			}
		});
		dialog.setNeutralButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ignoreChangesAndClose();
			}
		});
		dialog.setNegativeButton(R.string.dialog_button_cancel, null);
		dialog.show();
	}

	protected void ignoreChangesAndClose() {
		// The flag must be set before closeDrawer, because the drawer asks canCloseDrawer, which
		// then returns true; without a drawer layout only the flag changes.
		mIgnoreAndClose = true;

		if (mDrawerLayout != null) {
			TrackingData trackingData = new TrackingData("DismissEditPlace");
			trackingData.setView("AddToGuideView");
			trackingData.setCityID(mCityID);
			Tracker.track(trackingData);

			mDrawerLayout.closeDrawer(mDrawerLayout.findTopVisibleClosableDrawer());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_pictures_icon: // handle click on Add picture button
				TrackingData trackingData = new TrackingData("AddPictureToPlace");
				trackingData.setView("AddPlaceView");
				trackingData.setCityID(mCityID);
				trackingData.setProgress("Start");
				Tracker.track(trackingData);

				// Without a camera, the photo picker opens directly and the remove option is not
				// offered.
				if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					// Check if some pictures are added, present multiple option
					// (take photo/select from gallery/remove)
					if (getCurrentImageID() != null) {
						showDialog(SELECT_IMAGES_DIALOG_WITH_REMOVE_OPTION);
					} else {
						showDialog(SELECT_IMAGES_DIALOG);
					}
				} else {
					IntentUtils.selectImage(this);
				}
				break;

			case R.id.select_place_category:
			case R.id.add_place_category: // handle click on Category selection
				showCategoriesDialog(); // category
				break;

			case R.id.map:
				// Reads mPosition directly, so a position must be set. SELECT_CATEGORY_DIALOG is
				// reused as the request code, and its result is handled in the first case of
				// onActivityResult.
				StayHandlers.onChangeLocationClicked(this, mCityID, mCategoryID, mPosition.latitude, mPosition.longitude, SELECT_CATEGORY_DIALOG);
				break;

			case R.id.save: // handle click on Save button
				onSaveClicked();
				break;
		}
	}

	/**
	 * Returns the ID of the image shown in the gallery, or null when the pager has no children,
	 * the ID is blank, or the index is out of range; the cast relies on the adapter set in
	 * updatePlaceImages.
	 */
	private String getCurrentImageID() {
		ViewPager placeImageLayout = (ViewPager) findViewById(R.id.place_image);

		if (placeImageLayout != null && placeImageLayout.getChildCount() > 0) {
			try {
				ImageModel currentImage = ((GalleryImageAdapter) placeImageLayout.getAdapter()).get(placeImageLayout.getCurrentItem());
				if (currentImage != null) {
					String id = currentImage.getID();
					if (id != null && id.trim().length() > 0) {
						return id;
					}
				}
			} catch (IndexOutOfBoundsException ignored) {
			}
		}

		return null;
	}

	/**
	 * Asks the content layer to delete the image, removes the first local entry with that ID, then
	 * rebuilds the gallery; the break stops the loop before the removal can shift indexes under
	 * it.
	 */
	protected void removePicture() {
		String currentImageID = getCurrentImageID();

		if (currentImageID != null && currentImageID.length() > 0) {
			TrackingData trackingData = new TrackingData("AddPictureToPlace");
			trackingData.setView("AddPlaceView");
			trackingData.setCityID(mCityID);
			trackingData.setProgress("Remove");
			Tracker.track(trackingData);

			ContentManager.getInstance().removePlaceImage(currentImageID, mCityID, mPlaceID, mPlaceType, mGuideID, "AddEditPlaceFragment");

			if (mImages != null) {
				int size = mImages.size();

				for (int i = 0; i < size; i++) {
					ImageModel image = mImages.get(i);

					if (currentImageID.equals(image.getID())) {
						mImages.remove(i);
						break;
					}
				}
			}

			updatePlaceImages();
		}
	}

	/**
	 * Called after the place location was changed, a picture was selected in
	 * the gallery or an image was captured using the camera. A new image is
	 * added to the place images and uploaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String localImagePath = null;
		boolean updateView = false;

		switch (requestCode) {
			case SELECT_CATEGORY_DIALOG:
				if (resultCode == Activity.RESULT_OK) {
					// Missing extras read as 0; a location outside the city is dropped without a
					// message and the view is not refreshed.
					double latitude = data.getDoubleExtra("CHANGE_LOCATION_LATITUDE", 0);
					double longitude = data.getDoubleExtra("CHANGE_LOCATION_LONGITUDE", 0);

					if (insideCity(latitude, longitude)) {
						mPosition = new GeoPoint(latitude, longitude);
						updateView = true;
					}
				}
				break;

			case IntentUtils.REQUEST_SELECT_IMAGE: {
				TrackingData trackingData = new TrackingData("AddPictureToPlace");
				trackingData.setView("AddPlaceView");
				trackingData.setCityID(mCityID);

				if (resultCode == Activity.RESULT_OK && data != null) {
					// The picked URI is resolved to a file path and a 1280 by 720 copy is made; if
					// resizing gives null, nothing is added.
					localImagePath = Utils.getPath(getActivity(), data.getData());
					mImagePath = Utils.resizeAndSaveImage(localImagePath, 1280, 720);
					if (mImagePath != null) {
						mImages.add(new ImageModel(mCityID, mImagePath, null, null, null, 1, null));
						updateView = true;
						mSlideToLastImage = true;
						// The image is uploaded only when editing an existing place; for a new
						// place its path is collected from mImages at save time.
						uploadPlaceImage(mImagePath);
						trackingData.setProgress("Complete");
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					trackingData.setContent("Cancel");
					mImagePath = null;
				} else {
					mImagePath = null;
					trackingData.setProgress("Error");
				}

				Tracker.track(trackingData);
				break;
			}

			case IntentUtils.REQUEST_CAPTURE_IMAGE: {
				TrackingData trackingData = new TrackingData("AddPictureToPlace");
				trackingData.setView("AddPlaceView");
				trackingData.setCityID(mCityID);

				// Uses the path stored when the camera was launched; an OK result with no stored
				// path goes to the Error branch.
				if (resultCode == Activity.RESULT_OK && mCapturePath != null) {
					// the captured image is on disk
					mImagePath = Utils.resizeAndSaveImage(mCapturePath, 1280, 720);
					mCapturePath = null;
					if (mImagePath != null) {
						mImages.add(new ImageModel(mCityID, mImagePath, null, null, null, 1, null));
						updateView = true;
						mSlideToLastImage = true;
						uploadPlaceImage(mImagePath);
						trackingData.setProgress("Complete");
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// On cancel, the file set aside for the capture is deleted in the background.
					Utils.asyncDelete(mCapturePath);
					mImagePath = null;
					mCapturePath = null;
					trackingData.setProgress("Cancel");
				} else {
					mImagePath = null;
					mCapturePath = null;
					trackingData.setProgress("Error");
				}

				Tracker.track(trackingData);
				break;
			}
		}

		// A single refresh after whichever case changed the position or the images.
		if (updateView) {
			updateView();
		}
	}

	private void uploadPlaceImage(String imagePath) {
		// upload place image
		if (mPlaceID != null) {
			ContentManager.getInstance().placeImageUpload(mCityID, mPlaceType, mPlaceID, imagePath, mGuideID, ContentManager.getInstance().getUserID(),
					"AddEditPlaceFragment");
		}
	}

	/**
	 * Each dialog is built once per ID and reused, so the category dialog keeps the category list
	 * from its first creation.
	 */
	SparseArray<Dialog> mDialogs = new SparseArray<Dialog>();

	/**
	 * Shows a dialog with the specified ID.
	 */
	public void showDialog(int id) {
		Dialog dialog = mDialogs.get(id);
		if (dialog == null) {
			dialog = onCreateDialog(id);
			mDialogs.put(id, dialog);
		}

		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Returns null for an unknown ID; showDialog then stores null and tries again on the next
	 * call.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		switch (id) {
			case SELECT_CATEGORY_DIALOG: { // category dialog field
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getText(R.string.pick_a_category));
				final List<CategoryModel> categoriesWithOther = new ArrayList<CategoryModel>();
				if (categoriesWithOther.size() > 0)
					categoriesWithOther.clear();
				// The cached categories come first and a default CategoryModel ("Other") is
				// appended last, so the last index selects it.
				categoriesWithOther.addAll(ContentManager.getInstance().getCategories());
				// Add Other category
				categoriesWithOther.add(new CategoryModel());

				builder.setAdapter(new CategoryListAdapter(getActivity(), R.layout.categories_item, categoriesWithOther, false),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								EditText categoryEditText = (EditText) findViewById(R.id.add_place_category);
								// Picking a category updates the field's text, mCategoryID, the
								// icon and the map marker, then moves focus on to the description.
								if (categoryEditText != null && item < categoriesWithOther.size()) {
									CategoryModel category = categoriesWithOther.get(item);
									categoryEditText.setText(category.getSingularName());
									mCategoryID = category.getID();
									setCategoryIcon(mCategoryID);
									categoryEditText.requestFocus(View.FOCUS_DOWN);
								}

								EditText descriptionEditText = (EditText) findViewById(R.id.add_place_description);

								// updates the map view if position and category
								// changed
								StayMapView map = (StayMapView) findViewById(R.id.map);
								if (map != null && mPosition != null) {
									map.setPOI(new StayPOI(mPosition, "", "", "", (mCategoryID != null ? mCategoryID : ""), "", 1, ""));
								}

								if (descriptionEditText != null)
									descriptionEditText.requestFocus();
							}
						});
				alertDialog = builder.create();
			}
				break;

			case SELECT_IMAGES_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.share_photo));
				builder.setItems(R.array.takephoto_or_gallery, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Item indexes follow the string array: 0 launches the camera and keeps
						// the returned path for onActivityResult, 1 opens the gallery.
						switch (item) {
							case 0:
								mCapturePath = IntentUtils.captureImage(AddEditPlaceFragment.this, IntentUtils.REQUEST_CAPTURE_IMAGE);

								break;
							case 1:
								IntentUtils.selectImage(AddEditPlaceFragment.this);

								break;
						}
					}
				});

				alertDialog = builder.create();
				break;
			}

			// take a photo, pick one from the gallery or remove the current one
			case SELECT_IMAGES_DIALOG_WITH_REMOVE_OPTION: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.share_photo));
				builder.setItems(R.array.takephoto_or_gallery_or_remove, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case 0:
								mCapturePath = IntentUtils.captureImage(AddEditPlaceFragment.this, IntentUtils.REQUEST_CAPTURE_IMAGE);
								break;

							case 1:
								IntentUtils.selectImage(AddEditPlaceFragment.this);

								break;

							// Index 2 exists only in the takephoto_or_gallery_or_remove array and
							// removes the image currently shown.
							case 2:
								removePicture();
								break;
						}
					}
				});

				alertDialog = builder.create();
				break;
			}
		}

		return alertDialog;
	}

	private void setCategoryIcon(String categoryID) {
		ImageView catIconView = (ImageView) findViewById(R.id.category_icon);
		if (catIconView != null) {
			// The resource comes from the adapter's ID-to-icon mapping and is also looked up for a
			// null or unknown ID.
			catIconView.setImageResource(CategoryListAdapter.getCategoryResId(categoryID));
		}
	}

	private void showCategoriesDialog() {
		// When no categories are cached, the dialog is deferred: the flag is set and a fetch
		// starts, and the broadcast receiver opens the dialog on CATEGORIES_CHANGED.
		if (ContentManager.getInstance().getCategories().size() > 0) {
			showDialog(SELECT_CATEGORY_DIALOG);
		} else {
			mDelayedShowCategoryDialog = true;
			ContentManager.getInstance().fetchCategories();
		}
	}

	/**
	 * Called when the user taps on the map. Handled like a click on the map
	 * view, which opens the location selection.
	 */
	@Override
	public boolean consumeTap(FIAnnotation tappedPoi, FasterMapView mapView, Point xyPoint, GeoPoint latlngPoint) {
		// onClick switches on the view's ID, so this opens the location picker only if the tapped
		// map view carries R.id.map; returning true consumes the tap.
		onClick(mapView);
		return true;
	}

	/**
	 * Long presses are not handled.
	 */
	@Override
	public boolean consumeLongPress(FIAnnotation fiAnnotation, FasterMapView fiMapView, Point point, GeoPoint geoPoint) {
		return false;
	}

	/**
	 * Double taps are not handled.
	 */
	@Override
	public boolean consumeDoubleTap(FIAnnotation fiAnnotation, FasterMapView fiMapView, Point point, GeoPoint geoPoint) {
		return false;
	}

	/**
	 * Not used.
	 */
	@Override
	public void moreInfoRequested(FIAnnotation poi) {
	}

	/**
	 * Not used.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Used to keep the title up to date with user input.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String editorString = s.toString();
		// Runs on each keystroke and also when updateView sets the text, so the toolbar always
		// shows the current title text.
		ToolbarUtils.updateTitleText(getActivity(), editorString);
	}

	/**
	 * Not used.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	protected boolean insideCity(double latitude, double longitude) {
		StayMapView map = (StayMapView) findViewById(R.id.map);
		// Returns false when the map view is not found; otherwise it uses the accessible region
		// that initializeMap set from the city bounds.
		return (map != null && map.insideAccessibleRegion(new GeoPoint(latitude, longitude)));
	}

	protected void setPlaceData(PlaceModel place) {
		if (place != null) {
			// A null place changes nothing; a loaded place marks the form unsaved again.
			mChangesSaved = false;

			String placeType = place.getType();
			if (placeType != null) {
				mPlaceType = (placeType != null ? placeType : "");
			}

			String name = place.getName();
			// The name falls back to an empty string, while the fields below are overwritten only
			// by non-empty values, so earlier values survive empty ones.
			mName = (name != null ? name : "");

			String description = place.getDescription();
			if (description != null && description.length() > 0) {
				mDescription = description;
			}

			String address = place.getAddress();
			if (address != null && address.length() > 0) {
				mAddress = address;
			}

			String phone = place.getPhone();
			if (phone != null && phone.length() > 0) {
				mPhone = phone;
			}

			String website = place.getWebsite();
			if (website != null && website.length() > 0) {
				mWebsite = website;
			}

			String email = place.getEmail();
			if (email != null && email.length() > 0) {
				mEmail = email;
			}

			String categoryID = place.getCategoryID();
			if (categoryID != null && categoryID.length() > 0) {
				mCategoryID = categoryID;
			}

			try {
				// Unparsable coordinates keep the previous position.
				mPosition = new GeoPoint(Double.parseDouble(place.getLatitude()), Double.parseDouble(place.getLongitude()));
			} catch (NumberFormatException ignore) {
			}

			mImages = ContentManager.getInstance().getImages(place.getImageIDs());

			String imagePath = place.getImage();
			if (imagePath != null && imagePath.length() > 0) {
				mImagePath = imagePath;
				// If the place has no image IDs but has a main image, that image becomes the
				// gallery's only entry.
				if (mImages.size() <= 0) {
					mImages.add(new ImageModel(mCityID, imagePath, null, null, null, 0, null));
				}
			}

			updateView();
		}
	}

	/**
	 * Becomes true only after a successful save and false when a place is loaded; together with
	 * mIgnoreAndClose it decides whether the drawer may close.
	 */
	private boolean mChangesSaved = false;
	// set when the user chose to close without saving
	private boolean mIgnoreAndClose = false;

	/**
	 * Returning false keeps the drawer open. The confirmation dialog is offered only when dragging
	 * is false.
	 */
	private ColumnDrawerLayout.SimpleDrawerListener mDrawerListener = new ColumnDrawerLayout.SimpleDrawerListener() {
		@Override
		public boolean canCloseDrawer(View drawerView, boolean dragging) {
			// For example, with neither flag set, a tap outside the drawer (not a drag) shows the
			// dialog and keeps it open; choosing Close sets mIgnoreAndClose, and the next
			// closeDrawer call is allowed.
			boolean canClose = mChangesSaved || mIgnoreAndClose;

			if (!canClose && !dragging) {
				showCloseConfirmDialog();
			}

			return canClose;
		}

		@Override
		public void onDrawerClose(View v) {
			// The keyboard is hidden using the description field's ID.
			Utils.hideSoftKeyboard(getActivity(), R.id.add_place_description);
		}
	};
}
