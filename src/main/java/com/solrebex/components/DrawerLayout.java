package com.solrebex.components;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Provides an interface to interact with a layout in a drawer.
 */
public interface DrawerLayout {

    /**
     * Marker type with no members; implementations define their own fields.
     */
    public static interface LayoutParams {
    }

    public void setAdapter(FragmentAdapter dfa);
    public FragmentAdapter getAdapter();
    public void addDrawer(View v);
    public void addDrawer(View v, LayoutParams lp, boolean animate);

    public void openDrawer(View v);
    public void openDrawer(int location);
    public void closeDrawer(View v);
    public void closeDrawer(int location);
    public boolean isDrawerOpen(View v);
    public boolean isDrawerOpen(int location);

    /**
     * The FragmentAdapter is responsible for wrapping a Fragment into a View to insert into
     * the DrawerLayout.
     */
    public interface FragmentAdapter {
        /**
         * The return value is up to the implementation; DrawerFragmentAdapter returns the
         * transaction commit id.
         */
        public int add(View container, Fragment fragment, LayoutParams lp);
    }
}
