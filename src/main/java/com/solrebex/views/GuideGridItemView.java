/*
 * Shows one grid row of up to three guide tiles plus an optional section title, inflated from a
 * layout the caller chooses. The constructor stores the listeners and settings, then inflates the
 * layout and collects the tiles. Each setItem or setGuides call first resets every tile, then
 * fills tiles in list order and highlights the guide whose ID matches the selected ID. Each filled
 * tile passes its own guide to the stored click and long-click listeners.
 */
package com.solrebex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.adapters.GuideBaseAdapter;
import com.solrebex.adapters.GuideRecyclerBaseAdapter;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.fragments.OnItemLongClickListener;
import com.solrebex.models.GuideModel;

import java.util.ArrayList;
import java.util.List;

public class GuideGridItemView extends FrameLayout {

    private static final String TAG = "GuideGridItemView";

    private TextView titleView;
    private List<GuideItemView> guideViews;
    private GuideItemView.GuideItemSettings mSettings;

    private OnItemClickListener<GuideModel> mOnClick;
    private OnItemLongClickListener<GuideModel> mOnLongClick;

    public GuideGridItemView(Context context, int layoutId, OnItemClickListener<GuideModel> onClick, OnItemLongClickListener<GuideModel> onLongClick, GuideItemView.GuideItemSettings settings) {
        super(context);
        mOnClick = onClick;
        mOnLongClick = onLongClick;
        mSettings = settings;
        init(context, layoutId);
    }

    private void init(Context context, int layoutId) {

        // Attaching the inflated layout to this frame makes its children findable by findViewById
        // below.
        LayoutInflater.from(context).inflate(layoutId, this,  true);
        guideViews = new ArrayList<>();
        // Tiles with these IDs that are missing or are not GuideItemView are skipped, so a row can
        // hold fewer than three tiles.
        int[] guides = new int[] { R.id.guide_1, R.id.guide_2, R.id.guide_3};
        for (int guide: guides) {
            View item = findViewById(guide);
            if (item != null && item instanceof GuideItemView) {
                guideViews.add((GuideItemView) item);
            }
        }

        // Stays null when the layout has no title view, which is why setTitle and setGuides check
        // it.
        titleView = (TextView) findViewById(R.id.grid_section_title);

    }

    public void setItem(GuideBaseAdapter.GuideItem item, String selectedGuideID) {
        setGuides(item.getItems(), selectedGuideID);
        setTitle(item.getTitle());
    }

    public void setItem(GuideRecyclerBaseAdapter.GuideItem item, String selectedGuideID) {
        setGuides(item.getItems(), selectedGuideID);
        setTitle(item.getTitle());
    }

    public void setGuides(List<GuideModel> guides) {
        // A null selected ID never matches a guide ID, so no tile is highlighted, and the title is
        // hidden.
        setGuides(guides, null);
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
            // A null or empty title hides the view, so it takes no space in the row.
            titleView.setVisibility(title != null && title.length() > 0? View.VISIBLE: View.GONE);
        }
    }

    protected void setGuides(List<GuideModel> guides, String selectedGuideID) {

        // Reset tiles so a shorter list leaves no stale visible or clickable tiles; INVISIBLE
        // keeps their space in the row.
        for (View view: guideViews) {
            view.setVisibility(INVISIBLE);
            view.setOnClickListener(null);
        }

        int totalGuideView = guideViews.size();
        // Guides past the tile count are dropped: five guides with three tiles shows only the
        // first three.
        for (int i=0, k=guides.size();i<k;i++) {
            if (i < totalGuideView) {
                GuideItemView view = guideViews.get(i);
                view.setSettings(mSettings);

                final GuideModel guide = guides.get(i);
                view.setVisibility(View.VISIBLE);
                view.setSelected(guide.getID().equals(selectedGuideID));
                view.setGuide(guide);

                listenClickOnGuide(guide, view);
            }
        }

    }

    protected void listenClickOnGuide(final GuideModel guide, View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClick != null) {
                    mOnClick.onItemClick(view, guide);
                }
            }
        });

        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns false when no listener is set, so the long press is not consumed.
                return mOnLongClick != null && mOnLongClick.onItemLongClick(view, guide);
            }
        });
    }
}
