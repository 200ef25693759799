/*
 * Shows one CitiesIndex as a title followed by up to ten clickable city labels. init collects the
 * labels the layout actually contains, in id order. setIndex fills them from the index, hides the
 * unused ones and adds a right margin when the index says it is the last one. A tap maps the label
 * back to its position and reports the city at that position.
 */
package com.solrebex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.adapters.CitiesIndexAdapter;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.CityModel;

import java.util.ArrayList;
import java.util.List;

public class CitiesIndexView extends FrameLayout implements View.OnClickListener {

    private static final int LAYOUT = R.layout.cities_index_view;
    private static final String TAG = "CitiesIndexView";
    private OnItemClickListener<CityModel> mListener;
    private ViewGroup layout;
    private TextView title;
    private List<TextView> labels;
    private CitiesIndexAdapter.CitiesIndex index;
    private int marginRight;

    public CitiesIndexView(Context context, OnItemClickListener<CityModel> listener) {
        super(context);
        mListener = listener;
        init(context);
    }

    /**
     * Ids missing from the layout are skipped, so list positions follow the order of the labels
     * found rather than the id numbers. The right margin is read once, in pixels.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);
        int[] ids = {R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5, R.id.item_6, R.id.item_7, R.id.item_8, R.id.item_9, R.id.item_10};
        title = (TextView)findViewById(R.id.title);
        labels = new ArrayList<>();
        for (int id : ids) {
            TextView label = (TextView)findViewById(id);
            if (label != null) {
                label.setOnClickListener(this);
                labels.add(label);
            }
        }
        layout = (ViewGroup)findViewById(R.id.layout);
        marginRight = context.getResources().getDimensionPixelOffset(R.dimen.marginBaseDouble);
    }

    /**
     * index must be non-null; the text is filled in before the margin is updated.
     */
    public void setIndex(CitiesIndexAdapter.CitiesIndex index) {
        this.index = index;
        updateIndex();
        updateLayout();
    }

    /**
     * Example: if marginBaseDouble resolves to 32 px, the last index gets a right margin of 32 and
     * every other index gets 0. The layout's params must be FrameLayout params for the cast to
     * work.
     */
    protected void updateLayout() {
        FrameLayout.LayoutParams params = (LayoutParams) layout.getLayoutParams();
        params.rightMargin = this.index.isLast()?marginRight:0;
        layout.setLayoutParams(params);
    }

    /**
     * Example: with 10 labels and an index of 4 cities, labels 0–3 show names and labels 4–9 are
     * GONE; an index with more than 10 cities shows only its first 10.
     */
    protected void updateIndex() {
        int totalLabels = labels.size();
        int totalItems = index.size();
        title.setText(index.getTitle());

        for (int i = 0; i < totalLabels; i++) {
            TextView label = labels.get(i);
            label.setVisibility(i < totalItems?VISIBLE:GONE);
            if (i < totalItems) {
                label.setText(index.get(i).getName());
            }
        }
    }

    /**
     * A label's position in the list is also the city's position in the index. Clicks are dropped
     * when no listener was given, when the view is not one of the labels, or when the position is
     * past the index size.
     */
    @Override
    public void onClick(View v) {
        int i = labels.indexOf(v);
        if (i > -1 && mListener != null) {
            if (i < this.index.size())
                mListener.onItemClick(v, this.index.get(i));
        }
    }
}
