package com.solrebex.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter of plain views that reuses the views of pages removed from the pager, as a
 * list adapter does: subclasses bind a page in getView, given a view to reuse or null.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final List<View> mScrap = new ArrayList<View>();

    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        mScrap.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is rebound after notifyDataSetChanged, since its item may have changed.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
