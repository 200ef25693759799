/*
 * A GuideItemView for fixed-size cards. After the base init it sets the image layout's aspect
 * ratio from GuideCardSettings. It always asks the base class to match the parent height, and it
 * sizes the frame from the settings before the base frame update runs. The settings must be a
 * GuideCardSettings, or the casts throw.
 */
package com.solrebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GuideCardView extends GuideItemView {

    private static final String TAG = "GuideCardView";

    public GuideCardView(Context context, GuideCardSettings settings) {
        super(context, settings);
    }
    public GuideCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs after super.init so that guideImageLayout already exists; it is skipped when no
     * settings were given.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        if (this.settings != null)
            guideImageLayout.setAspectRatio(((GuideCardSettings) settings).aspectRatio);
    }

    @Override
    protected boolean shouldMatchParentHeight() {
        return true;
    }

    /**
     * The card size is applied to the frame first, then the base update runs; settings must be
     * non-null here.
     */
    @Override
    protected void updateFrame() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.frame.getLayoutParams();
        lp.width = ((GuideCardSettings) this.settings).cardWidth;
        lp.height = ((GuideCardSettings)this.settings).cardHeight;
        this.frame.setLayoutParams(lp);
        super.updateFrame();
    }

    /**
     * Forwards only the sync flag to the base settings and passes null for the other two
     * arguments. The size and aspect ratio stay 0 until their setters are called.
     */
    public static class GuideCardSettings extends GuideItemSettings {
        int cardHeight;
        int cardWidth;
        float aspectRatio;

        public GuideCardSettings(boolean sync) {
            super(null, sync, null);
        }

        public void setCardSize(int width, int height) {
            this.cardWidth = width;
            this.cardHeight = height;
        }

        public void setAspectRatio(float aspectRatio) {
            this.aspectRatio = aspectRatio;
        }
    }
}
