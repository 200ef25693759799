/*
 * Scroll listener for vertical and horizontal lists that pauses Picasso image requests during a
 * fling and resumes them when the list is idle or being dragged by touch. Requests are grouped by
 * a tag equal to the app's package name, so only requests carrying that tag are affected.
 */
package com.solrebex.components;

import android.content.Context;
import android.widget.AbsListView;

import com.solrebex.http.ImageDownloader;

import it.sephiroth.android.library.picasso.Picasso;
import it.sephiroth.android.library.widget.AbsHListView;

public class PicassoScrollListener implements AbsListView.OnScrollListener,
        AbsHListView.OnScrollListener {
    private final Context context;

    public PicassoScrollListener(Context context) {
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        final Picasso picasso = ImageDownloader.picasso(context);
        final String tag = context.getPackageName();
        // Any state other than idle or touch scroll, that is flinging, pauses; the horizontal
        // handler uses the same constants.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            picasso.pauseTag(tag);
        } else {
            picasso.resumeTag(tag);
        }
    }

    /**
     * Per-frame scroll positions are not needed, only state changes.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsHListView view, int scrollState) {
        final Picasso picasso = ImageDownloader.picasso(context);
        final String tag = context.getPackageName();
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            picasso.pauseTag(tag);
        } else {
            picasso.resumeTag(tag);
        }
    }

    @Override
    public void onScroll(AbsHListView absHListView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}
