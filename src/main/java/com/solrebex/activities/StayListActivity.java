package com.solrebex.activities;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list screen on top of StayActivity: the layout holds a ListView with id android:id/list.
 */
public class StayListActivity extends StayActivity {

    private ListAdapter mAdapter = null;

    public ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    /**
     * The adapter last set, not the header/footer wrapper the ListView may hold.
     */
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        ListView listView = getListView();
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }
}
