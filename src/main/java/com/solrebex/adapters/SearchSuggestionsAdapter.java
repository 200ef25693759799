/*
 * Holds a list of suggestion strings and exposes a filtered view of it. filter copies the original
 * list under a lock and filters the copy outside it. It keeps values whose accent-folded text, or
 * any space-separated word of it, starts with the accent-folded query. It then swaps the result in
 * under the lock. getCount and getItem read that filtered list rather than the base adapter's.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solrebex.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionsAdapter extends ArrayAdapter<String> {
	private List<String> mOriginal;
	private List<String> mData;
	private final Object mLock = new Object();

	public SearchSuggestionsAdapter(Context context, int layoutID, List<String> objects) {
		super(context, layoutID, objects);
		// This is the caller's list object itself, so later changes to it show up in the next
		// filter.
		mOriginal = objects;
		mData = new ArrayList<String>(objects);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// IDs are positions in the current filtered list, so they change when the filter changes.
		return position;
	}

	public void filter(String query) {
		if (query == null || query.length() == 0) {
			synchronized(mLock) {
				mData = new ArrayList<String>(mOriginal);
			}
		} else {
			query = Utils.convertAccentsToRegularLetters(query);
			ArrayList<String> strings;
			synchronized (mLock) {
				strings = new ArrayList<String>(mOriginal);
			}
			ArrayList<String> values = new ArrayList<String>();
			for (final String value : strings) {
				final String myValue = Utils.convertAccentsToRegularLetters(value);
				// Example: query "yor" does not match "new york" as a whole, but its word "york"
				// does; the break stops a second add. Results keep their unfolded text.
				if (myValue.startsWith(query)) {
					values.add(value);
				} else {
					final String[] words = myValue.split(" ");
					for (String word : words) {
						if (word.startsWith(query)) {
							values.add(value);
							break;
						}
					}
				}
			}
			synchronized (mLock) {
				mData = values;
			}
		}
		// An empty result invalidates the list; otherwise observers are told the data changed.
		if (mData.size() > 0) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}
}
