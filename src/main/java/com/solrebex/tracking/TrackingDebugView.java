/*
 * Displays recent TrackingData events as an on-screen overlay: a horizontal list pinned to the
 * bottom of the screen that ignores touches and focus. One instance is shared through fromContext,
 * and building it adds the overlay window at once. add posts a show, then inserts the event at the
 * front of an adapter that keeps at most 25 entries. Rows fade once they are older than the newest
 * entry. hide posts the window's removal, which also drops the list and its entries.
 */
package com.solrebex.tracking;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.components.HorizontalListView;

public class TrackingDebugView {

    private static final String TAG = "TrackingDebugView";
    
    private Context mContext;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the singleton, and show and hide run their work on that thread.
     */
    final Handler mHandler = new Handler();

    /**
     * Null whenever the overlay is hidden; add checks it to decide whether an event can be shown.
     */
    private HorizontalListView mListView;

    private View mView;
    
    private static final int MAX_ITEMS = 25;
    /**
     * Pairs one event with its creation time in whole seconds, milliseconds divided by 1000.
     */
    private static class TrackingDataDebug {
        TrackingData data;
        long timestamp;
        /**
         * Static, so all entries share it. Each construction overwrites it, which makes it the
         * time of the newest entry.
         */
        static long lastTimestamp;
        
        public TrackingDataDebug(TrackingData d) {
            data = d;
            timestamp = System.currentTimeMillis() / 1000;
            lastTimestamp = timestamp;
        }
        
        // Entries older than the newest one by more than 2.5 seconds are dimmed.
        public float getAlpha() {
            // Both values are whole seconds, so comparing the long diff with 2.5 means dimming
            // starts at 3. An entry at 100 with the newest at 102 gives a diff of 2 and alpha 1;
            // with the newest at 103 it gives 3 and alpha 0.5. The alpha is only reapplied when
            // getView binds the row again.
            long diff = lastTimestamp - timestamp;
            return diff > 2.5 ? 0.5f : 1.f;
        }
    }
    
    
    private static class TrackingDataPagerAdapter extends ArrayAdapter<TrackingDataDebug> {
        
        private Context mContext;
        private int mMax;
        
        public TrackingDataPagerAdapter(Context context, int max) {
            super(context, 0);
            mContext = context;
            mMax = max;
        }
        
        /**
         * Notifications are turned off so the insert and each removal don't redraw separately,
         * then one notify follows. With max 25, inserting a 26th entry at index 0 pushes the
         * oldest to index 25, which the loop removes, leaving 25.
         */
        public void add(TrackingData data) {
            setNotifyOnChange(false);
            insert(new TrackingDataDebug(data), 0);
            
            while (getCount() > mMax) {
                remove(getItem(mMax));
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @Override 
        public View getView(int position, View convertView, ViewGroup container) {
            TrackingDataView view;
            // Reuses a recycled row when one is given. The cast assumes every row this list
            // recycles was built here.
            if (convertView == null) {
                view = new TrackingDataView(mContext);
            }
            else {
                view = (TrackingDataView)convertView;
            }

            view.setData(getItem(position));
            
            return view;
        }
        
    }
    
    private static class TrackingDataView extends FrameLayout {
        
        private TextView event;
        private TextView tags;
        
        public TrackingDataView(Context context) {
            super(context);
            init(context);
        }
        
        protected void init(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates the row layout straight into this FrameLayout (attach is true), so the
            // event and tags views are found on this view itself.
            inflater.inflate(R.layout.tracking_data_view, this, true);
            
            event = (TextView) findViewById(R.id.event);
            tags = (TextView) findViewById(R.id.tags);
        }
        
        public void setData(TrackingDataDebug d) {
            
            setAlpha(d.getAlpha());
            event.setText(d.data.getEventName());
            // Tags appear as the map's toString, for example {Tab=Places}.
            tags.setText(d.data.getAll().toString());
        }
    }
    
    private static TrackingDebugView singleton = null;
    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument. The second null check inside the lock stops a thread that waited on the lock
     * from building another instance.
     */
    public static TrackingDebugView fromContext(Context context) {
        if(singleton == null) {
            synchronized(TrackingDebugView.class) {
                if(singleton == null) {
                    singleton = newInstance(context);
                }
            }
        }
        
        return singleton;
    }
    
    /**
     * A null context on first use throws IllegalStateException. Otherwise only the application
     * context is kept, not the caller's context.
     */
    private static TrackingDebugView newInstance(Context context) {
        if(context == null) {
            throw new IllegalStateException("Must provide context to init TrackingDebugView!");
        }
        context = context.getApplicationContext();
        return new TrackingDebugView(context);
    }

    /**
     * Adds the overlay right away, on the constructing thread, rather than through the handler.
     */
    private TrackingDebugView(Context context) {
        mContext = context;
        handleShow();
    }
    
    
    public void handleShow() {
        // Does nothing while a view exists, so repeated shows never add a second window.
        if (mView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(R.layout.tracking_debug_view, null);
            mListView = (HorizontalListView) mView.findViewById(R.id.tracking_views);
            
            LayoutParams params = new LayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            params.width = LayoutParams.MATCH_PARENT;
            // With not-focusable and not-touchable flags, keys and touches go to the windows
            // beneath, so the overlay never takes input from the app.
            params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE;
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            params.type = LayoutParams.TYPE_TOAST;
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(mView, params);
        }
    }
    /**
     * Only posts. The view exists once the handler has run handleShow, not when this returns.
     */
    public void show() {
        Log.i(TAG, "Show:" + this);
        mHandler.post(mShow);
    }
    final Runnable mShow = new Runnable() {
        @Override public void run() {
            handleShow();
        }
    };
    public void hide() {
        Log.i(TAG, "Hide:" + this);
        mHandler.post(mHide);
    }
    final Runnable mHide = new Runnable() {
        @Override public void run() {
            handleHide();
        }
    };

    public void handleHide() {
        if (mView != null) {
            // The window is removed only if the view is still attached. Then the view is dropped
            // and the adapter detached, so its entries are discarded; the next show inflates a
            // fresh view, and the next add creates a new empty adapter.
            if (mView.getParent() != null) {
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(mView);
                Log.i(TAG, "Removed:" + this);
            }
            mView = null;
            mListView.setAdapter(null);
            mListView = null;
        }
    }

    
    public void add(TrackingData data) {
        // show only posts, so if the overlay was hidden, mListView is still null here and this
        // event is not added. Events arriving after the posted show has run are listed.
        show();
        if (mListView != null) {
            TrackingDataPagerAdapter tp = (TrackingDataPagerAdapter)mListView.getAdapter();
            // The adapter is created on the first event after each show, capped at MAX_ITEMS.
            if (tp == null) {
                tp = new TrackingDataPagerAdapter(mContext, MAX_ITEMS);
                mListView.setAdapter(tp);
            }
            tp.add(data);
        }
        
    }
    
}
