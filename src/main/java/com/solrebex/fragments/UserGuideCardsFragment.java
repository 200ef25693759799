/*
 * Shows the user's own guides and favorite guides as horizontally scrolling cards, and refreshes
 * them when content or network broadcasts arrive. onActivityCreated fills the list from getGuides,
 * and later refreshes go through updateAdapter, which keeps the existing GuideCardsAdapter and
 * gives it new data. A local receiver is registered in onCreateView and unregistered in
 * onDestroyView. It passes each matching action to a MinDelayedRunner, whose task rebuilds the
 * list. Card taps go to the listener given to setOnClickListener.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.solrebex.MinDelayedRunner;
import com.solrebex.R;
import com.solrebex.adapters.GuideCardsAdapter;
import com.solrebex.components.HorizontalListView;
import com.solrebex.components.PicassoScrollListener;
import com.solrebex.content.ContentManager;
import com.solrebex.models.GuideModel;

import it.sephiroth.android.library.widget.AdapterView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserGuideCardsFragment extends StayFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "UserGuideCardsFragment";
    private OnItemClickListener<GuideModel> mListener;
    /**
     * Runs the reload task; it is created together with the receiver and cleaned up in
     * onDestroyView.
     */
    private MinDelayedRunner mBatch;
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;


    public static UserGuideCardsFragment newInstance() {
        UserGuideCardsFragment fragment = new UserGuideCardsFragment();

        return fragment;
    }

    public UserGuideCardsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateAdapter(getGuides());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_guide_cards_fragment, container, false);
        registerReceiver();

        return root;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter here means updateAdapter builds a new adapter and scroll listener
        // when the view is created again.
        resetAdapters();

        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }

        if (mBatch != null) {
            mBatch.cleanUp();
        }

        super.onDestroyView();
    }

    /**
     * Own guides come first, newest update first, followed by favorites in the same order. Each
     * block is sorted on its own, so own guides at 5 and 9 plus a favorite at 7 give 9, 5, 7.
     */
    protected List<GuideModel> getGuides() {
        Comparator<GuideModel> updatedDescending = new Comparator<GuideModel>() {
            @Override
            public int compare(GuideModel lhs, GuideModel rhs) {
                // For lhs 5 and rhs 9 the result is 4, so 9 sorts ahead of 5, which gives
                // descending order.
                return rhs.getUpdatedAt() - lhs.getUpdatedAt();
            }
        };

        List<GuideModel> userGuides = ContentManager.getInstance().getPartialUserGuidesForAllCities();
        Collections.sort(userGuides, updatedDescending);

        List<GuideModel> userFavoriteGuides = ContentManager.getInstance().getPartialUserFavoriteGuidesForAllCities();
        Collections.sort(userFavoriteGuides, updatedDescending);

        userGuides.addAll(userFavoriteGuides);

        return userGuides;
    }

    /**
     * Does nothing without an activity. The first call builds the adapter and attaches the Picasso
     * scroll listener, and later calls pass the list to adapter.set.
     */
    private void updateAdapter(List<GuideModel> guides) {
        if (getActivity() == null) return;

        GuideCardsAdapter adapter = (GuideCardsAdapter) getListAdapter();
        if (adapter == null) {
            boolean disableImageHW = ContentManager.getInstance().isSyncEnabled(null, true);

            setListAdapter(new GuideCardsAdapter(getActivity(), guides, disableImageHW));

            // Picasso Image load
            if (getListView() != null) {
                getListView().setOnScrollListener(new PicassoScrollListener(getActivity()));
            }
        } else {
            adapter.set(guides);
        }
    }

    protected void resetAdapters() {
        setListAdapter(null);
    }

    protected ListAdapter getListAdapter() {
        HorizontalListView listView = getListView();
        return listView != null ? listView.getAdapter() : null;
    }

    /**
     * The click listener is set again on every assignment, including the null from resetAdapters.
     * Nothing happens when the list view is not found.
     */
    protected void setListAdapter(ListAdapter adapter) {
        HorizontalListView listView = getListView();
        if (listView != null) {
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
        }
    }

    protected HorizontalListView getListView() {
        return (HorizontalListView)findViewById(R.id.guide_list);
    }

    public void setOnClickListener(OnItemClickListener<GuideModel> listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped item is cast to GuideModel and forwarded only when a listener is set and the
        // list view is found.
        Object item = parent.getAdapter().getItem(position);
        GuideModel guide = (GuideModel)item;
        HorizontalListView listView = getListView();
        if (listView != null && mListener != null) {
            mListener.onItemClick(view, guide);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.USER_CHANGED");
        filter.addAction("com.solrebex.content.USER_FAILED");
        filter.addAction("com.solrebex.content.ALL_CITIES_CHANGED");
        filter.addAction("com.solrebex.content.ALL_CITIES_FAILED");
        filter.addAction("com.solrebex.http.network_connection_detected");

        // Instantiate the batch runner
        mBatch = new MinDelayedRunner(new Runnable() {
            @Override
            public void run() {
                // Update the adapter on demand
                if (getActivity() != null) {
                    updateAdapter(getGuides());
                }
            }
        });

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(TAG, action);

                // Every listed action, success or failure, leads to the same refresh, and the
                // runner decides when the reload runs.
                mBatch.update();
            }
        };

        // Needs a non-null activity, which onCreateView provides.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

}
