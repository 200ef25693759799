/*
 * Lists the current user's guides for one city, keeps one of them marked as selected, and opens
 * that guide in a drawer through StayDrawerHandler. onCreate settles the city and selected guide
 * IDs from saved state or arguments, and onActivityCreated registers a local broadcast receiver,
 * then builds the header card, the texts and the adapter. City and user change broadcasts go
 * through a MinDelayedRunner whose runnable calls updateAdapter, while a guide-not-found broadcast
 * moves the selection to another guide. Deleting a guide shows the progress view, which
 * updateAdapter hides again; onDestroyView unregisters the receiver and cleans up the runner.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.MinDelayedRunner;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayDrawerHandler;
import com.solrebex.Utils;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.adapters.GuideListAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyGuidesGridFragment extends StayListFragment implements View.OnClickListener,
        OnItemClickListener<GuideModel>, OnItemLongClickListener<GuideModel>, OnBackPressedListener {
    private static final String TAG = "MyGuidesGridFragment";

    /**
     * ID of the guide highlighted in the adapter and opened in the drawer; it may be null until
     * updateAdapter falls back to the first guide, and it is written to the saved state.
     */
    private String mSelectedGuideID;
    private String mCityID;

    /**
     * Created again for each view in registerReceiver; its runnable calls updateAdapter only while
     * the fragment still has an activity, and onDestroyView cleans it up.
     */
    private MinDelayedRunner mBatch;
    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;
    private View mListHeader;
    private View mProgress;
    /**
     * Whether the drawer has already been opened for a guide in the current view;
     * onActivityCreated and guide creation reset it so the next updateAdapter opens the selected
     * guide.
     */
    private boolean haveSelectedGuide;

    /**
     * Both IDs go under the same keys that onCreate and onSaveInstanceState use, and either one
     * may be null.
     */
    public static final MyGuidesGridFragment newInstance(String selectedGuideID, String cityID) {
        final MyGuidesGridFragment f = new MyGuidesGridFragment();
        final Bundle args = new Bundle(2);
        args.putString("com.solrebex.guide_id", selectedGuideID);
        args.putString("com.solrebex.city_id", cityID);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read before the arguments, which only fill IDs still null. For example,
        // if the arguments named guide A and the user then picked guide B, a recreated fragment
        // restores B.
        if (savedInstanceState != null) {
            if (mCityID == null) {
                mCityID = savedInstanceState.getString("com.solrebex.city_id");
            }

            if (mSelectedGuideID == null) {
                mSelectedGuideID = savedInstanceState.getString("com.solrebex.guide_id");
            }
        }

        if (mCityID == null) {
            mCityID = getArguments().getString("com.solrebex.city_id");
        }

        if (mSelectedGuideID == null) {
            mSelectedGuideID = getArguments().getString("com.solrebex.guide_id");
        }

        // The receiver is registered in onActivityCreated, so broadcasts are received from
        // onActivityCreated until onDestroyView for each view.

        ContentManager.getInstance().fetchCurrentUser();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.solrebex.city_id", mCityID);
        outState.putString("com.solrebex.guide_id", mSelectedGuideID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress view is kept so that showProgress and hideProgress can null-check it before
        // a view exists.
        final View root = inflater.inflate(R.layout.my_guides_grid_fragment, container, false);
        mProgress = root.findViewById(R.id.progress);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The receiver is registered before the first updateAdapter, and the header card is added
        // before setListAdapter, because older ListView versions require headers to be added
        // before the adapter is set. Clearing haveSelectedGuide lets this new view open the
        // selected guide in its drawer.
        super.onActivityCreated(savedInstanceState);
        registerReceiver();
        haveSelectedGuide = false;
        setupCreateNewGuideCard();
        setupTitle();
        setupStartExploring();
        updateAdapter();
        viewBrandPlaceIfExists();
    }

    /**
     * When ContentManager has a suggested brand venue, it is opened as a place for this city; this
     * runs after updateAdapter, so it comes after the guide is opened.
     */
    private void viewBrandPlaceIfExists() {
        if(ContentManager.getInstance().hasSuggestedBrandVenue()) {
            String venueID = ContentManager.getInstance().getSuggestedBrandVenue("venueid");
            StayDrawerHandler.onPlaceClicked(this, null, mCityID, venueID, "Venue", null, null);
        }
    }

    @Override
    public void onDestroyView() {
        // The null check on mBroadcastManager covers views whose onActivityCreated never ran, in
        // which case no receiver was registered.
        setListAdapter(null);
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
        if (mBatch != null) {
            mBatch.cleanUp();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View container, final GuideModel guide) {
        if(guide != null) {
            TrackingData trackingData = new TrackingData("ShowMyGuideView");
            trackingData.setView("MyGuideView");
            trackingData.setCityID(mCityID);
            trackingData.setGuideID(guide.getID());
            Tracker.track(trackingData);

            haveSelectedGuide = true;
            mSelectedGuideID = guide.getID();
            ContentManager.getInstance().setSelectedGuideIDForCity(mCityID, mSelectedGuideID);
            setSelectedGuide(mSelectedGuideID);
            Log.i(TAG, "Loading user selected guide:" + mSelectedGuideID);
            StayDrawerHandler.onGuideSelected(this, R.id.guide_details_locked_drawer, guide, null);
        }
    }

    /**
     * Only the dialog's positive button deletes the guide; returning true consumes the long click,
     * so no normal click follows.
     */
    @Override
    public boolean onItemLongClick(View v, final GuideModel guide) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getResources().getString(R.string.edit_guide_delete_title));
        dialog.setMessage(getResources().getString(R.string.delete_my_guide, guide.getTitle()));
        dialog.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteUserGuide(guide);
            }
        });
        dialog.setNegativeButton(R.string.dialog_button_cancel, null);
        dialog.show();
        return true;
    }

    /**
     * After removal the list is read again, and both loops skip the deleted ID in case the list
     * still holds it. If the deleted guide was selected, the first other guide becomes the
     * selection and is opened: with [A, B, C] and B selected, deleting B selects A. If no other
     * guide is left, the selection keeps the deleted ID. In the other branch the loop only finds
     * out whether any guide remains. The placeholder is shown when none remain, and the progress
     * view stays up until the next updateAdapter.
     */
    protected void deleteUserGuide(final GuideModel guide) {
        ContentManager.getInstance().removeUserGuide(mCityID, guide.getID());
        GuideModel selected = null;
        List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
        if (guide.getID().equals(mSelectedGuideID)) {
            Log.i(TAG, "deleting currently selected guide:" + mSelectedGuideID);
            for (GuideModel selectGuide : guides) {
                if (!selectGuide.getID().equals(guide.getID())) {
                    mSelectedGuideID = selectGuide.getID();
                    selected = selectGuide;
                    break;
                }
            }
            if (selected != null) {
                Log.i(TAG, "deleted:" + guide.getID() + ", select another guide:" + mSelectedGuideID);
                setSelectedGuide(mSelectedGuideID);
                ContentManager.getInstance().setSelectedGuideIDForCity(mCityID, mSelectedGuideID);
                StayDrawerHandler.onGuideSelected(this, R.id.guide_details_locked_drawer, selected, null);
            }
        } else {
            Log.i(TAG, "Delete guide:" + guide.getID());
            for (GuideModel selectGuide : guides) {
                if (!selectGuide.getID().equals(guide.getID())) {
                    selected = selectGuide;
                }
            }
        }
        Log.i(TAG, "Have remaining guides:" + selected);
        setupEmptyGuideView(selected != null);
        showProgress();
    }

    private void updateAdapter() {
        List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
        // Sorts in place with the most recently updated guide first: for lhs updatedAt 100 and rhs
        // 200 the result is 100, so the guide at 200 comes first.
        Collections.sort(guides, new Comparator<GuideModel>() {
            @Override
            public int compare(GuideModel lhs, GuideModel rhs) {
                return rhs.getUpdatedAt() - lhs.getUpdatedAt();
            }
        });

        Log.i(TAG, "Guides:" + guides.size());

        boolean syncEnabled = ContentManager.getInstance().isSyncEnabled(mCityID, false);

        // The adapter and its listeners are created once per view; later calls only hand it the
        // new guide list.
        ListAdapter adapter = getListAdapter();
        if (adapter == null) {
            GuideListAdapter gridAdapter = new GuideListAdapter(getActivity(), guides, mCityID, syncEnabled,
                    GuideListAdapter.DisplayMode.ALL_LARGE_SINGLE_WITH_OVERLAY, false);
            gridAdapter.setItemClickListener(this);
            gridAdapter.setItemLongClickListener(this);
            setListAdapter(gridAdapter);
        } else {
            ((GuideListAdapter) adapter).setGuides(guides);
        }

        // With no stored selection, the first guide after sorting, which is the most recently
        // updated one, becomes selected.
        if (mSelectedGuideID == null && guides.size() > 0) {
            mSelectedGuideID = guides.get(0).getID();
        }

        View root = findViewById(R.id.empty_guide_help_layout);
        if (root != null) {
            root.setVisibility(guides.size() > 0 ? View.GONE : View.VISIBLE);
        }

        // The drawer is opened at most once per view, and only if the selected ID is in the list;
        // if it is missing, haveSelectedGuide stays false so that a later update can still open
        // it.
        if (!haveSelectedGuide) {
            for (GuideModel guide : guides) {
                if (guide.getID().equals(mSelectedGuideID)) {
                    Log.i(TAG, "Load selected guide:" + mSelectedGuideID);
                    StayDrawerHandler.onGuideSelected(this, R.id.guide_details_locked_drawer, guide, null);
                    haveSelectedGuide = true;
                    break;
                }
            }
        }

        // After the list is refreshed the progress view is hidden, and the city placeholder image
        // appears only when there are no guides.
        setSelectedGuide(mSelectedGuideID);
        hideProgress();
        setupEmptyGuideView(guides.size() > 0);
    }

    private void setSelectedGuide(String selectedGuideID) {
        GuideListAdapter gridAdapter = (GuideListAdapter) getListAdapter();
        // Skips the call when there is no adapter, no ID, or no change, which avoids a needless
        // notifyDataSetChanged.
        if (gridAdapter != null && selectedGuideID != null && !selectedGuideID.equals(gridAdapter.getSelectedGuideID())) {
            gridAdapter.setSelectedGuide(selectedGuideID);
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * City and user changes both only trigger mBatch.update, whereas guide-not-found is handled
     * right away using the ID extra. The receiver is registered with the activity's
     * LocalBroadcastManager and removed in onDestroyView.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.CITY_CHANGED");
        filter.addAction("com.solrebex.content.USER_CHANGED");
        filter.addAction("com.solrebex.content.GUIDE_NOT_FOUND");

        mBatch = new MinDelayedRunner(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    updateAdapter();
                }
            }
        });

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("com.solrebex.content.CITY_CHANGED".equals(action)) {
                    mBatch.update();
                } else if ("com.solrebex.content.USER_CHANGED".equals(action)) {
                    mBatch.update();
                }
                else if("com.solrebex.content.GUIDE_NOT_FOUND".equals(action)) {
                    String guideID = intent.getStringExtra("com.solrebex.content.ID");
                    handleGuideNotFound(guideID);
                }
            }
        };
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * When the city is known and the user has no guides, the city image is downloaded into the
     * placeholder and shown; in every other case the placeholder is hidden.
     */
    protected void setupEmptyGuideView(boolean hasUserGuides) {
        final ImageView placeholder = (ImageView) findViewById(R.id.placeholder_city_image);
        if (placeholder != null) {
            final CityModel city = ContentManager.getInstance().getCity(mCityID);
            if (city != null && !hasUserGuides) {
                final String url = city.getImage();
                final ImageDownloader.Download d = new ImageDownloader.Download(placeholder, url);
                d.localFile = city.toLocalFile(url);
                placeholder.setVisibility(View.VISIBLE);
                StayApplication.mImageDownloader.download(d);
            } else {
                placeholder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Greets the user by first name when a user exists and otherwise names only the city; when the
     * city is unknown the text is left unchanged.
     */
    protected void setupStartExploring() {
        final TextView title = (TextView) findViewById(R.id.start_exploring);
        if (title != null) {
            final CityModel city = ContentManager.getInstance().getCity(mCityID);
            UserModel user = ContentManager.getInstance().getUser();
            if (city != null) {
                if(user != null) {
                    title.setText(getString(R.string.help_text_user_start_exploring, user.getFirstName(), city.getName()));
                } else {
                    title.setText(getString(R.string.help_text_start_exploring, city.getName()));
                }
            }
        }
    }

    /**
     * When the city is unknown, an empty name is put into the header title.
     */
    protected void setupTitle() {
        final ListView lv = getListView();
        final CityModel city = ContentManager.getInstance().getCity(mCityID);
        if (lv != null) {
            final TextView title = (TextView) lv.findViewById(R.id.guideheader_title);
            if (title != null) {
                title.setText(Utils.html(getString(R.string.my_guides_city_title, (city != null ? city.getName() : ""))));
            }
        }
    }

    /**
     * The header is inflated without a parent and added as not selectable, so taps reach only the
     * click listener on create_new_guide_root.
     */
    private void setupCreateNewGuideCard() {
        if (getListView() != null) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            mListHeader = inflater.inflate(R.layout.my_guide_grid_detail_header, null);
            if (mListHeader != null) {
                final View editWrap = mListHeader.findViewById(R.id.create_new_guide_root);
                if (editWrap != null) {
                    editWrap.setOnClickListener(this);
                }
                getListView().addHeaderView(mListHeader, null, false);
            }
        }
    }

    /**
     * A logged-out user is sent to the login screen through the activity's startActivityForResult,
     * so the result with code 1338 goes to the activity rather than this fragment. A logged-in
     * user gets a guide with a default name. The selection and haveSelectedGuide are then cleared
     * so the next updateAdapter selects and opens the newest guide. If the user or city is
     * missing, nothing is created.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_new_guide_root:
                if (!ContentManager.getInstance().isLoggedIn()) {
                    Intent login = new Intent(getActivity(), LoginSignupActivity.class);
                    login.putExtra("com.solrebex.activity_title", getString(R.string.signin_add_a_guide));
                    getActivity().startActivityForResult(login, 1338);
                } else {
                    Log.i(TAG, "Create new guide");

                    showProgress();

                    CityModel city = ContentManager.getInstance().getCity(mCityID);
                    UserModel user = ContentManager.getInstance().getUser();

                    if (user != null && city != null) {
                        ContentManager.getInstance().createUserGuide(mCityID, Utils.defaultGuideName(city, user), null, false);
                        mSelectedGuideID = null;
                        haveSelectedGuide = false;
                    } else {
                        Log.i(TAG, "New user");
                    }
                }
                break;
        }
    }

    /**
     * Hands the press to the last child fragment in getFragments order that implements
     * OnBackPressedListener, and returns false when there is none.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        final FragmentManager fm = getChildFragmentManager();
        OnBackPressedListener backPressed = null;
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof OnBackPressedListener) {
                    backPressed = (OnBackPressedListener) f;
                }
            }
            if (backPressed != null) {
                handled = backPressed.onBackPressed();
            }
        }
        return handled;
    }

    /**
     * If the guide that was not found is the selected one, select a different one.
     */
    private void handleGuideNotFound(String selectedGuideID) {
        // Acts only when the missing guide is the current selection, which then moves to the first
        // other guide in the list; the placeholder is shown when no other guide is found.
        if(selectedGuideID != null && selectedGuideID.equals(mSelectedGuideID)) {
            GuideModel selected = null;
            List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
            for (GuideModel guide : guides) {
                if (!guide.getID().equals(selectedGuideID)) {
                    mSelectedGuideID = guide.getID();
                    selected = guide;
                    break;
                }
            }
            if(selected != null) {
                setSelectedGuide(mSelectedGuideID);
                ContentManager.getInstance().setSelectedGuideIDForCity(mCityID, mSelectedGuideID);
                StayDrawerHandler.onGuideSelected(this, R.id.guide_details_locked_drawer, selected, null);
            }
            setupEmptyGuideView(selected != null);
        }
    }
}
