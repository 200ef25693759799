/*
 * Stand-in for it.sephiroth.android.library.picasso.Picasso, the HListView library's fork of Picasso,
 * which no registry serves. It hands on to the served com.squareup.picasso.Picasso 2.5.2 singleton
 * (com.squareup.picasso.Picasso.with), so a tag paused here pauses the requests made through that one.
 */
package it.sephiroth.android.library.picasso;

import android.content.Context;

public class Picasso {
    private static Picasso sInstance;

    private final com.squareup.picasso.Picasso mPicasso;

    private Picasso(com.squareup.picasso.Picasso picasso) {
        mPicasso = picasso;
    }

    public static synchronized Picasso with(Context context) {
        if (sInstance == null) {
            sInstance = new Picasso(com.squareup.picasso.Picasso.with(context));
        }
        return sInstance;
    }

    public void pauseTag(Object tag) {
        mPicasso.pauseTag(tag);
    }

    public void resumeTag(Object tag) {
        mPicasso.resumeTag(tag);
    }
}
