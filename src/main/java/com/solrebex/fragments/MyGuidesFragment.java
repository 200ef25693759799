/*
 * Lists the signed-in user's guides for one city, with pull-to-refresh, guide creation and a
 * long-press dialog to delete or leave a guide. The city ID arrives in the fragment arguments (or
 * saved state) and keys every ContentManager lookup. onCreateView registers a local broadcast
 * receiver and then asks ContentManager to fetch the current user. That receiver toggles the
 * progress indicator and rebuilds the adapter as user and guide broadcasts arrive. Taps on the
 * create tile are throttled by a Handler timer, and both the receiver and the timer are torn down
 * in onDestroyView.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;
import com.solrebex.StayHandlers;
import com.solrebex.Utils;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.adapters.GuideRecyclerAdapter;
import com.solrebex.adapters.GuideRecyclerBaseAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.List;

public class MyGuidesFragment extends StayDragToRefreshFragment
        implements OnItemClickListener<GuideModel>, OnItemLongClickListener<GuideModel> {

    /**
     * DELETE_GUIDE and CANCEL are item positions in the dialog's string arrays: tapping index 0
     * deletes or leaves, while index 1 or any other index does nothing.
     */
    public static final int DELETE_GUIDE = 0;
    public static final int CANCEL = 1;
    /**
     * Dialog ID understood by onCreateDialog; any other ID yields no dialog, so showDialog shows
     * nothing.
     */
    private static final int DELETE_GUIDE_DIALOG = 1002;
    /**
     * Window after a creation tap during which further creation taps are ignored.
     */
    private static final int MAX_DELAY_FOR_GUIDE_CREATION = 700; // in milliseconds

    private String mCityID = "";
    /**
     * True while a user or guide fetch broadcast is outstanding; updateProgress reads it to show
     * or hide the spinner.
     */
    private boolean mFetchingUserData = false;
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    /**
     * Gate for creation taps: startTimer clears it, and mRunnable or onDestroyView sets it back.
     */
    private boolean mAllowGuideCreation = true;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * mRunnable runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable =
            new Runnable() {
                @Override
                public void run() {
                    mAllowGuideCreation = true;
                }
            };

    /**
     * Closes the gate and schedules its reopening 700 ms later; a second tap at 300 ms is dropped,
     * while one at 800 ms goes through.
     */
    protected void startTimer() {
        mAllowGuideCreation = false;
        // Removing any earlier pending runnable first keeps a single one queued, so the window
        // counts from the latest start.
        stopTimer();
        mHandler.postDelayed(mRunnable, MAX_DELAY_FOR_GUIDE_CREATION);
    }

    protected void stopTimer() {
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * The city ID travels in the arguments so it is still there when the framework re-creates the
     * fragment.
     */
    public static final MyGuidesFragment newInstance(String cityID) {
        MyGuidesFragment fragment = new MyGuidesFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("com.solrebex.city_id", cityID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments win; saved state is read only when the arguments carry no city ID.
        mCityID = getArguments().getString("com.solrebex.city_id");
        if (savedInstanceState != null && mCityID == null) {
            mCityID = savedInstanceState.getString("com.solrebex.city_id");
        }
    }

    /**
     * Only starts the fetch; its progress and outcome come back through the broadcasts handled in
     * registerReceiver.
     */
    private void updateContent() {
        ContentManager.getInstance().fetchCurrentUser();
    }

    ///~~~~LISTENER for updating progress on userModel changes~~~~

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrebex.content.USER_FETCHING");
        intentFilter.addAction("com.solrebex.content.USER_CHANGED");
        intentFilter.addAction("com.solrebex.content.USER_FAILED");
        intentFilter.addAction("com.solrebex.content.GUIDE_FETCHING");
        intentFilter.addAction("com.solrebex.content.GUIDE_FAILED");
        intentFilter.addAction("com.solrebex.content.GUIDE_CHANGED");
        mBroadcastReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String receivedAction = intent.getAction();
                        // FETCHING actions set the flag and show progress, while CHANGED and
                        // FAILED actions clear it and hide progress.
                        if ("com.solrebex.content.USER_FETCHING".equals(receivedAction)) {
                            mFetchingUserData = true;
                            updateProgress();
                        } else if ("com.solrebex.content.USER_CHANGED".equals(receivedAction)) {
                            mFetchingUserData = false;
                            updateProgress();
                            // Only a successful user change rebuilds the list; a failure just
                            // stops the spinner.
                            updateAdapter();
                        } else if ("com.solrebex.content.USER_FAILED".equals(receivedAction)) {
                            mFetchingUserData = false;
                            updateProgress();
                        } else if ("com.solrebex.content.GUIDE_CHANGED".equals(receivedAction)) {
                            mFetchingUserData = false;
                            updateProgress();
                            // The guide is looked up by the ID in the extra; guides ContentManager
                            // doesn't know and featured guides leave the list as it is.
                            String guideID = intent.getStringExtra("com.solrebex.content.ID");
                            GuideModel guide = ContentManager.getInstance().getAnyGuide(guideID);
                            if (guide != null && !guide.getFeatured()) {
                                updateAdapter();
                            }
                        } else if ("com.solrebex.content.GUIDE_FAILED".equals(receivedAction)) {
                            mFetchingUserData = false;
                            updateProgress();
                        } else if ("com.solrebex.content.GUIDE_FETCHING".equals(receivedAction)) {
                            mFetchingUserData = true;
                            updateProgress();
                        }
                    }
                };
        // Registered with the activity's local manager and kept in a field so onDestroyView can
        // unregister the same receiver.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh refetches the user; the resulting broadcasts drive the spinner and the
        // list.
        ContentManager.getInstance().fetchCurrentUser();
    }

    private void updateProgress() {
        if (mFetchingUserData) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    ///~~~~LIFECYCLE METHODS~~~~

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View fragmentView = inflater.inflate(R.layout.my_guides_fragment, container, false);

        // This will happen if there was an error inflating the layout
        if (fragmentView == null) {
            return null;
        }

        // set up the list only when the city is known
        CityModel city = ContentManager.getInstance().getCity(mCityID);
        // With an unknown city no layout manager is set here; updateAdapter sets one later once
        // getCity returns a city.
        if (city != null) {
            RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);
            inItRecyclerAdapter(recyclerView);
        }

        // The receiver is registered before the fetch starts so broadcasts sent by that fetch can
        // reach it.
        registerReceiver();
        updateContent();

        return fragmentView;
    }

    private void inItRecyclerAdapter(RecyclerView recyclerView) {
        // Sets a vertical LinearLayoutManager only when none is present, so calls from
        // onCreateView and updateAdapter never replace an existing one.
        if (recyclerView != null && recyclerView.getLayoutManager() == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First fill of the list, once the view hierarchy exists for findViewById.
        updateAdapter();
    }

    @Override
    public void onDestroyView() {
        // mBroadcastManager stays null only if registerReceiver never ran.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }

        // kill any pending timers before destroying the fragment
        stopTimer();
        // removeCallbacks drops the runnable that would have reopened the gate, so it is reopened
        // directly for a re-created view.
        mAllowGuideCreation = true;

        super.onDestroyView();
    }

    ///~~~~UPDATE METHODS~~~~~

    private void updateAdapter() {
        // Returns null when there is no view yet, in which case nothing is updated.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(false);
            CityModel city = ContentManager.getInstance().getCity(mCityID);
            if (city != null) {
                // Guides come from getPartialUserGuidesForCity for this city; the sync flag only
                // reaches a newly built adapter.
                List<GuideModel> userGuides =
                        ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
                GuideRecyclerAdapter guideRecyclerAdapter =
                        (GuideRecyclerAdapter) recyclerView.getAdapter();
                boolean imageSyncEnabled =
                        ContentManager.getInstance().isSyncEnabled(mCityID, false);
                // The first call builds the adapter and wires its click listeners; later calls
                // swap new guides into the existing adapter, keeping those listeners.
                if (guideRecyclerAdapter == null) {
                    guideRecyclerAdapter =
                            new GuideRecyclerAdapter(
                                    userGuides,
                                    mCityID,
                                    imageSyncEnabled,
                                    GuideRecyclerBaseAdapter.DisplayMode.ALL_SMALL_MY_GUIDE,
                                    false);
                    guideRecyclerAdapter.setFooterMargins(true);
                    guideRecyclerAdapter.setItemClickListener(this);
                    guideRecyclerAdapter.setItemLongClickListener(this);
                    inItRecyclerAdapter(recyclerView);
                    recyclerView.setAdapter(guideRecyclerAdapter);
                } else {
                    guideRecyclerAdapter.setGuides(
                            userGuides, GuideRecyclerBaseAdapter.DisplayMode.ALL_SMALL_MY_GUIDE);
                    guideRecyclerAdapter.setFooterMargins(true);
                }
                // Runs on both paths, so the list redraws after either a new adapter or new data.
                guideRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same key onCreate reads back.
        outState.putString("com.solrebex.city_id", mCityID);
    }

    ///~~~~HANDLE CLICK EVENTS~~~~

    @Override
    public void onItemClick(View view, GuideModel guide) {
        if (view != null) {
            // The create tile is recognised by its view tag, not by a guide model, so the guide
            // argument is ignored for it.
            if (view.getTag() != null && "create_my_guide".equals(view.getTag())) {
                if (!ContentManager.getInstance().isLoggedIn()) {
                    // A signed-out user is sent to sign-in with the create-guide request code;
                    // onActivityResult then creates the guide.
                    StayHandlers.pleaseSignIn(
                            getActivity(),
                            null,
                            LoginSignupActivity.LOGIN_SIGNUP_CODE_CREATE_GUIDE,
                            "com.solrebex.action.login_signup_create_first_guide");
                } else if (mAllowGuideCreation) {
                    // The timer starts before tracking and creation so a repeated tap within 700
                    // ms is ignored.
                    startTimer();
                    TrackingData trackingData = new TrackingData("CreateNewGuide");
                    trackingData.setView("GuideListView");
                    trackingData.setCityID(mCityID);
                    Tracker.track(trackingData);
                    createNewGuide();
                }
            } else if (guide != null && guide.getID() != null) {
                TrackingData trackingData = new TrackingData("SelectGuide");
                trackingData.setView("GuideListView");
                trackingData.setCityID(mCityID);
                Tracker.track(trackingData);
                StayHandlers.onGuideSelected(getActivity(), guide);
            }
        }
    }

    private void createNewGuide() {
        CityModel city = ContentManager.getInstance().getCity(mCityID);
        UserModel user = ContentManager.getInstance().getUser();
        // Without both a user and a cached city nothing is created and no message is shown.
        if (user != null && city != null) {
            String guideName = Utils.defaultGuideName(city, user);
            ContentManager.getInstance().createUserGuide(mCityID, guideName, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Creation after sign-in needs an OK result for the create-guide code and a logged-in
        // user; it bypasses the mAllowGuideCreation gate.
        if (requestCode == LoginSignupActivity.LOGIN_SIGNUP_CODE_CREATE_GUIDE && resultCode == Activity.RESULT_OK) {
            if (ContentManager.getInstance().isLoggedIn()) {
                createNewGuide();
            }
        }
    }

    /// ~~~~ HANDLE LONG CLICK EVENTS ~~~

    @Override
    public boolean onItemLongClick(View v, GuideModel guide) {
        if (guide != null) {
            // deleteGuide becomes false only when a user is known and their ID differs from the
            // owner's; with no user the dialog offers removal.
            boolean deleteGuide = true;
            UserModel user = ContentManager.getInstance().getUser();
            if (guide != null && user != null) {
                if (!user.getID().equals(guide.getOwnerID())) {
                    deleteGuide = false;
                }
            }

            // The owner ID is passed on as travellerID, and deleteORLeaveGuide compares it with
            // the user again when the item is chosen.
            showDialog(DELETE_GUIDE_DIALOG, guide.getID(), guide.getOwnerID(), deleteGuide);
        }

        // Returns false on every path, including a null guide.
        return false;
    }

    public void showDialog(int dialogID, String guideID, String travellerID, boolean deleteGuide) {
        Dialog dialog = onCreateDialog(dialogID, guideID, travellerID, deleteGuide);
        if (dialog != null) {
            dialog.show();
        }
    }

    protected Dialog onCreateDialog(
            final int id, final String guideID, final String travellerID, boolean deleteGuide) {
        Dialog dialog = null;

        switch (id) {
            case DELETE_GUIDE_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // deleteGuide picks both the title and the item array; items are matched by
                // position against DELETE_GUIDE and CANCEL.
                builder.setTitle(
                        deleteGuide
                                ? getString(R.string.remove_guide)
                                : getString(R.string.leave_guide));
                builder.setItems(
                        deleteGuide ? (R.array.delete_guide_or_cancel) : (R.array.leave_guide_or_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case DELETE_GUIDE:
                                        deleteORLeaveGuide(guideID, travellerID);
                                        break;

                                    case CANCEL:
                                    default:
                                        break;
                                }
                            }
                        });
                dialog = builder.create();
                break;

            default:
                break;
        }

        return dialog;
    }

    private void deleteORLeaveGuide(final String guideID, String travellerID) {
        UserModel user = ContentManager.getInstance().getUser();
        // Exits for a missing user or a null or blank guide ID such as "  "; if there was no user
        // at long-press, the offered removal does nothing here.
        if (user == null || guideID == null || guideID.trim().length() <= 0 || user == null) {
            return;
        }

        // Owners remove the guide outright; anyone else is removed from it as a traveller.
        boolean userOwnsGuide = user.getID().equals(travellerID);
        if (userOwnsGuide) {
            ContentManager.getInstance().removeUserGuide(mCityID, guideID);
        } else {
            // The current user's ID fills both user arguments of removeTravelerFromGuide.
            ContentManager.getInstance().removeTravelerFromGuide(mCityID, guideID, user.getID(), user.getID());
            // Guide details are fetched again right after the removal request is issued.
            ContentManager.getInstance().fetchGuideDetails(mCityID, guideID, false, false);
        }
    }
}
