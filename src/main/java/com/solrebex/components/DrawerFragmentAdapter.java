/*
 * Adds fragments into a DrawerLayout container through the FragmentManager, tagging each with the
 * container id and a fresh index so it can later be found and detached. Each add pushes its index
 * and layout params onto two stacks. The drawer side drains these newest-first through nextIndex
 * and nextLayoutParams, and hasFragmentView tells whether any index is still queued.
 */
package com.solrebex.components;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import java.util.Stack;

public class DrawerFragmentAdapter implements DrawerLayout.FragmentAdapter {
    private static final boolean DEBUG = true;
    private static final String TAG = "DrawerFragmentAdapter";

    private final FragmentManager mFragmentManager;
    /**
     * Static, so one counter is shared by every adapter instance; indices only grow and are never
     * reused.
     */
    private static int fragmentIndex = 0;
    private Stack<Integer> fragmentIds = new Stack<Integer>();
    private Stack<DrawerLayout.LayoutParams>  layoutParams = new Stack<DrawerLayout.LayoutParams>();

    public DrawerFragmentAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * destroyView must rebuild the tag exactly this way to find the fragment; e.g. container id 7
     * and index 3 give a tag ending in ":7:3".
     */
    private static String makeFragmentName(View container, int position) {
        return "com.solrebex.DrawerFragmentAdapter:" + container.getId() + ":" + position;
    }

    private int newIndex() {
        final int id = fragmentIndex++;
        fragmentIds.push(id);
        return id;
    }

    boolean hasFragmentView() {
        return !fragmentIds.isEmpty();
    }

    DrawerLayout.LayoutParams nextLayoutParams() {
        // Falls back to fresh column layout params when add has queued none.
        return (layoutParams.isEmpty() ? new ColumnDrawerLayout.LayoutParams() :
                layoutParams.pop());
    }

    int nextIndex() {
        return (fragmentIds.isEmpty() ? -1 : fragmentIds.pop());
    }

    @Override
    public int add(View container, Fragment fragment, DrawerLayout.LayoutParams lp) {
        if (!(container instanceof DrawerLayout)) {
            throw new IllegalArgumentException("Container must be a DrawerLayout");
        }
        final int index = newIndex();
        layoutParams.push(lp);
        final String name = makeFragmentName(container, index);
        final FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.add(container.getId(), fragment, name);
        // Returns the commit id; the fragment is attached when the manager runs the transaction,
        // not during this call.
        return ft.commit();
    }

    /**
     * @return transaction id if successful, -1 otherwise.
     */
    int destroyView(View container, int index) {
        // Detach removes the fragment's view but keeps it registered under its tag; a missing tag
        // is logged and yields -1.
        final String name = makeFragmentName(container, index);
        final Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            final FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.detach(fragment);
            return ft.commit();
        } else {
            Log.e(TAG, "Unable to find fragment with tag:" + name);
        }
        return -1;
    }


}
