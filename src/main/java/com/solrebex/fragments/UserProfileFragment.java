/*
 * Shows the user's profile screen. It has a header with the user's name, avatar and either
 * settings or sign-in controls, followed by the user's cities and favorite guides in one vertical
 * list. onCreateView inflates the header and empty views and registers a local broadcast receiver.
 * onActivityCreated and each user or city broadcast then rebuild the header and the list from
 * ContentManager, with the list assembled in a merge adapter whose rows appear in the order they
 * are added. Avatar clicks go to the parent image-capture fragment's onClick, while sign-in,
 * settings, guide and city clicks are handled here. The receiver is unregistered in onDestroyView.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayHandlers;
import com.solrebex.StaySessionManager;
import com.solrebex.Utils;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.SettingsMainActivity;
import com.solrebex.adapters.CityRecyclerAdapter;
import com.solrebex.adapters.GuideRecyclerAdapter;
import com.solrebex.adapters.GuideRecyclerBaseAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.Collections;
import java.util.List;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

/**
 * Acts as listener for guide rows, city rows and header buttons, and inherits avatar capture and
 * upload from its parent.
 */
public class UserProfileFragment extends UserProfileImageCaptureFragment implements OnItemClickListener<GuideModel>, View.OnClickListener, OnCityItemClickListener<CityModel> {
    /**
     * Header view, inflated once per view creation and re-added as the first row each time the
     * list adapter is rebuilt.
     */
    View mUserInfo;
    View mEmptyLayout;

    /**
     * One flag shared by user and city broadcasts, so whichever finishes last decides whether
     * progress shows; a USER_CHANGED arriving while cities still load hides the indicator.
     */
    private boolean mFetchingData = false;
    /**
     * Kept across rebuilds and only refilled by updateAdapter, which assumes onCreateView has
     * already created it.
     */
    private CityRecyclerAdapter mCityRecyclerAdapter = null;
    private boolean mFetchingUserData = false;
    private BroadcastReceiver mBroadcastReceiver = null;

    public UserProfileFragment() {
    }


    public static UserProfileFragment newInstance() {
        UserProfileFragment fragment = new UserProfileFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the common cities layout; its search bar is hidden just below since the profile
        // list is not searchable.
        View fragmentView = inflater.inflate(R.layout.cities_common_fragment, container, false);

        if (fragmentView != null) {
            RecyclerView recyclerView = ((RecyclerView) fragmentView.findViewById(R.id.recycler_view));
            if (recyclerView != null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(linearLayoutManager);
                // Inflated with the recycler view as parent only for layout params and not
                // attached, because the merge adapter adds it as a row later.
                mUserInfo = inflater.inflate(R.layout.user_profile_header_fragment, recyclerView, false);
            }
            View searchLayout = fragmentView.findViewById(R.id.search_layout);
            if (searchLayout != null) {
                searchLayout.setVisibility(View.GONE);
            }
            mEmptyLayout = inflater.inflate(R.layout.empty_view, recyclerView, false);
            // Registered here and unregistered in onDestroyView, so each created view holds
            // exactly one registration.
            registerReceiver();

            mCityRecyclerAdapter = new CityRecyclerAdapter(getActivity(), false);
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pull-to-refresh is turned off; the screen is refreshed by the broadcasts registered in
        // onCreateView.
        enableDragToRefresh(false);
        // By this point super.onActivityCreated has already wired the avatar update icon in the
        // parent class.
        updateView();
    }

    /**
     * Header and list are refreshed only once the recycler view exists; progress is updated either
     * way.
     */
    protected void updateView() {
        updateProgress();

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            updateUserProfileInfo();
            updateAdapter();
        }
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.USER_FETCHING");
        filter.addAction("com.solrebex.content.USER_CHANGED");
        filter.addAction("com.solrebex.content.USER_FAILED");
        filter.addAction("com.solrebex.content.ALL_CITIES_CHANGED");
        filter.addAction("com.solrebex.content.ALL_CITIES_FETCHING");
        filter.addAction("com.solrebex.content.ALL_CITIES_FAILED");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                final String action = intent.getAction();
                // FETCHING actions show progress, FAILED actions hide it, and CHANGED actions hide
                // it and rebuild the list, with USER_CHANGED also refreshing the header.
                if ("com.solrebex.content.USER_FETCHING".equals(action)) {
                    mFetchingData = true;
                    updateProgress();
                } else if ("com.solrebex.content.USER_CHANGED".equals(action)) {
                    mFetchingData = false;
                    updateProgress();
                    updateAdapter();
                    updateUserProfileInfo();
                } else if ("com.solrebex.content.USER_FAILED".equals(action)) {
                    mFetchingData = false;
                    updateProgress();
                } else if (action.equals("com.solrebex.content.ALL_CITIES_FETCHING")) {
                    mFetchingData = true;
                    updateProgress();
                } else if (action.equals("com.solrebex.content.ALL_CITIES_CHANGED")) {
                    mFetchingData = false;
                    updateProgress();
                    updateAdapter();
                } else if(action.equals("com.solrebex.content.ALL_CITIES_FAILED")) {
                    mFetchingData = false;
                    updateProgress();
                    updateAdapter();
                }  else if ("com.solrebex.content.ALL_CITIES_CHANGED".equals(action)) {
                    mFetchingData = false;
                    updateProgress();
                    updateAdapter();
                    updateUserProfileInfo();
                }
            }
        };

        final LocalBroadcastManager mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    private void updateProgress() {
        if (mFetchingData) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Rebuilds the whole list from ContentManager and swaps in a new merge adapter; nothing
     * happens when the fragment is detached or has no recycler view.
     */
    private void updateAdapter() {
        final Activity activity = getActivity();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (activity != null && recyclerView != null) {
            // This flag decides whether guide images may be fetched over the network.
            boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(null, false);
            List<GuideModel> userFavoriteGuides = ContentManager.getInstance().getPartialUserFavoriteGuidesForAllCities();
            GuideRecyclerAdapter userFavoriteGuideListAdapter =
                    new GuideRecyclerAdapter(userFavoriteGuides, null, imageSyncEnabled, GuideRecyclerBaseAdapter.DisplayMode.ALL_SMALL, true);
            userFavoriteGuideListAdapter.setItemClickListener(this);

            List<CityModel>userCities = ContentManager.getInstance().getOfflinedAndUserCities();
            // Sorted so offline cities come before the others, each group ordered by name.
            Collections.sort(userCities, new CityModel.CityModelComparator(CityModel.CityModelComparator.SortOrder.OfflineThenName, null));
            mCityRecyclerAdapter.setUserCityCount(userCities.size());
            mCityRecyclerAdapter.setImageSyncEnabled(true);
            mCityRecyclerAdapter.setCities(userCities);
            mCityRecyclerAdapter.setItemClickListener(this);

            // Refreshes the reused city adapter's rows before it is wrapped in the new merge
            // adapter.
            mCityRecyclerAdapter.notifyDataSetChanged();

            // Row order is: header, then Cities label and cities, then favorites label, guides and
            // empty layout, else a single Nothing here label. For example, logged in with 2 cities
            // and no favorites gives the header, the Cities label and 2 city rows.
            RecyclerViewMergeAdapter mergeAdapter = new RecyclerViewMergeAdapter();
            if (mUserInfo != null) {
                mergeAdapter.addView(mUserInfo);
            }
            // A user who is not logged in sees only the header, where the anonymous sign-in
            // section is shown.
            if (ContentManager.getInstance().isLoggedIn()) {
                boolean displayEmptyLabel = true;
                if(userCities != null && userCities.size() > 0) {
                    displayEmptyLabel = false;
                    View view = Utils.inflateViewLabel(getActivity(), recyclerView, R.layout.list_header_text,
                            R.id.title_text, getString(R.string.cities));
                    if (view != null) {
                        mergeAdapter.addView(view);
                    }
                    mergeAdapter.addAdapter(mCityRecyclerAdapter);
                    mergeAdapter.notifyDataSetChanged();
                }
                if (userFavoriteGuideListAdapter.getItemCount() > 0) {
                    displayEmptyLabel = false;
                    View view = Utils.inflateViewLabel(getActivity(), recyclerView, R.layout.list_header_text,
                            R.id.title_text, getString(R.string.user_profile_user_favorite_guide_separator_title));
                    if (view != null) {
                        mergeAdapter.addView(view);
                    }
                    mergeAdapter.addAdapter(userFavoriteGuideListAdapter);
                    mergeAdapter.addView(mEmptyLayout);
                }
                if(displayEmptyLabel) {
                    View view = Utils.inflateViewLabel(getActivity(), recyclerView, R.layout.list_header_text,
                            R.id.title_text, getString(R.string.nothing_here));
                    if (view != null) {
                        mergeAdapter.addView(view);
                    }
                }
            }

            recyclerView.setAdapter(mergeAdapter);
        }
    }

    private void updateUserProfileInfo() {
        // The header is updated in place, and a null user or a false hasUser is treated as
        // anonymous.
        if(mUserInfo != null) {
            View header = mUserInfo.findViewById(R.id.cities_activity_root);
            final UserModel user = ContentManager.getInstance().getUser();
            final boolean hasUser = ContentManager.getInstance().hasUser();

            if (header != null) {
                TextView userName = (TextView) header.findViewById(R.id.username);
                // With no user the name text is left unchanged rather than cleared.
                if(userName != null && user != null && hasUser) {
                    userName.setText(user.getFullName());
                }

                View settings = header.findViewById(R.id.settings);
                if (settings != null) {
                    settings.setVisibility(user != null && hasUser ? View.VISIBLE : View.GONE);
                    // The listener is attached even while the button is hidden, so it works as
                    // soon as it becomes visible.
                    settings.setOnClickListener(this);
                }

                View anonymousUser = mUserInfo.findViewById(R.id.info_anonymous_user);
                if(anonymousUser != null) {
                    // The exact complement of the settings visibility above, so only one of the
                    // two shows at a time.
                    anonymousUser.setVisibility(user == null || !hasUser ? View.VISIBLE : View.GONE);
                    final Button signUpOrInButton = (Button) mUserInfo.findViewById(R.id.form_index_signup);
                    if(signUpOrInButton != null) {
                        signUpOrInButton.setOnClickListener(this);
                    }
                }

                final ImageView avatar = (ImageView) header.findViewById(R.id.user_avatar);
                if (avatar != null && getActivity() != null && user != null && hasUser) {
                    final String image = user.getImage();
                    final ImageDownloader.Download download = new ImageDownloader.Download(avatar, image);
                    download.placeholderDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.travelers_circular_avtar_rectangle);
                    // The target size is the avatar's measured size at call time, which is zero
                    // before its first layout pass.
                    download.width = avatar.getMeasuredWidth();
                    download.height = avatar.getMeasuredHeight();
                    download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
                    download.roundCornerRadius = getResources().getDimensionPixelSize(R.dimen.avatarHuge);
                    // A local file derived from the image URL lets the downloader use a saved
                    // copy.
                    download.localFile = user.toLocalFile(image);
                    StayApplication.mImageDownloader.download(download);
                    // The avatar is clickable only on phones; its click goes to the parent
                    // onClick, which starts avatar upload.
                    if (ContentManager.getInstance().getUser() != null
                            && !DeviceUtils.isTablet(getActivity())) {
                        avatar.setOnClickListener(this);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(View container, final GuideModel guide) {
        if(guide != null) {
            StayHandlers.onGuideSelected(getActivity(), guide);
            if (ContentManager.getInstance().isLoggedIn()) {
                TrackingData trackingData;
                if(guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID())) {
                    trackingData = new TrackingData("SelectGuide");
                } else {
                    trackingData = new TrackingData("SelectFavoriteGuide");
                }
                trackingData.setView("MeView");
                trackingData.setCityID(guide.getCityID());
                trackingData.setGuideID(guide.getID());
                Tracker.track(trackingData);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.form_index_signup: {
                relaunchAsLogin();
                break;
            }
            case R.id.settings: {
                final TrackingData trackingData = new TrackingData("ViewSettings");
                trackingData.setView("CityListView");
                Tracker.track(trackingData);
                final Intent intent = new Intent(getActivity(), SettingsMainActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroyView();
        Tracker.flush();
    }

    /**
     * Logs out first, then reopens the cities screen with the sign-in action; CLEAR_TOP removes
     * any activities above an existing instance of it.
     */
    protected void relaunchAsLogin() {
        StaySessionManager.logout(getActivity());
        final Intent intent = new Intent(getActivity(), CitiesActivity.class);
        intent.setAction("com.solrebex.action.signin");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onCityItemClick(View v, CityModel city) {
        // Cities with a null or blank id, or clicks after detaching, are ignored.
        if(city != null && city.getID() != null &&
                city.getID().trim().length() > 0 && getActivity() != null) {
            Utils.enterCity(getActivity(), city.getID(), false, "MeView", city.getName());
        }
    }
}
