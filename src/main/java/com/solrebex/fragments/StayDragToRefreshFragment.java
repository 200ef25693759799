/*
 * Adds pull-to-refresh to a fragment through a SwipeRefreshLayout with id refresh_layout. The
 * inherited calls to show and hide progress are sent to that layout's spinner. The layout is
 * looked up by id on each call, so every method does nothing when it is missing.
 */
package com.solrebex.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import com.solrebex.R;

public class StayDragToRefreshFragment extends StayFragment implements SwipeRefreshLayout.OnRefreshListener {

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is attached here because the view must already exist for the lookup.
        SwipeRefreshLayout mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        if (mRefreshLayout != null) {
            mRefreshLayout.setOnRefreshListener(this);
        }
    }

    public void enableDragToRefresh(boolean enable) {
        SwipeRefreshLayout mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        if (mRefreshLayout != null) {
            mRefreshLayout.setEnabled(enable);
        }
    }

    @Override
    public void onRefresh() {
        // As written, a pull just stops the spinner again at once.
        setRefreshing(false);
    }

    @Override
    protected void hideProgress() {
        setRefreshing(false);
    }

    @Override
    protected void showProgress() {
        setRefreshing(true);
    }

    protected void setRefreshing(boolean refreshing) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        if (layout != null) {
            layout.setRefreshing(refreshing);
        }
    }
}
