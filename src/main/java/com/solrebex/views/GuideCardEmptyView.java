/*
 * A placeholder card shown where a guide would be, sized from GuideCardSettings. showTitle sets
 * the inner frame to the settings' card width and height, then shows or hides the title.
 */
package com.solrebex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrebex.R;

public class GuideCardEmptyView extends FrameLayout {

    private static final int LAYOUT = R.layout.guide_card_empty_view;
    GuideCardView.GuideCardSettings settings;
    private FrameLayout frame;
    private TextView title;

    public GuideCardEmptyView(Context context, GuideCardView.GuideCardSettings details) {
        super(context);
        settings = details;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);
        frame = (FrameLayout)findViewById(R.id.empty_guide_layout);
        title = (TextView)findViewById(R.id.empty_guide_title);
    }

    /**
     * The resize runs on every call, so settings changed after construction take effect on the
     * next call; settings must be non-null.
     */
    public void showTitle(boolean show) {
        updateFrame();
        title.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Unlike CityCardView, the size is applied even when it is zero, and a zero width or height
     * collapses the frame.
     */
    protected void updateFrame() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        lp.width = settings.cardWidth;
        lp.height = settings.cardHeight;
        frame.setLayoutParams(lp);
    }


}
