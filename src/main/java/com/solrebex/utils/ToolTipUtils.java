/*
 * Builds tooltips and overlays for the TourGuide library and shows them either on their own or as
 * a chain. addTooTip makes a tooltip that bounces in, adds a dimmed overlay and plays it at once.
 * getChainTourGuide makes a fading tooltip with an optional hole radius and margins, but holds it
 * back with playLater. playInSequence then runs those held guides one after another, moving on
 * when the overlay is tapped. Both builders return null and show nothing when the activity or
 * target is null, or when the title is null or only whitespace.
 */
package com.solrebex.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrebex.R;

import tourguide.tourguide.ChainTourGuide;
import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class ToolTipUtils {

    public static final int ANIMATION_DURATION_LONG = 1000;
    public static final int ANIMATION_DURATION_NORMAL = 600;
    public static final float POSITION_200 = 200;
    public static final float POSITION_1 = 1;
    public static final float POSITION_0 = 0;

    /**
     * Slides the tooltip from 200 px below its place up to its final position over one second,
     * bouncing at the end; fill-after keeps it at the end position instead of snapping back.
     */
    private static Animation getAnimation() {
        Animation mEnterAnimation = new TranslateAnimation(POSITION_0,POSITION_0, POSITION_200,POSITION_0);
        mEnterAnimation.setDuration(ANIMATION_DURATION_LONG);
        mEnterAnimation.setFillAfter(true);
        mEnterAnimation.setInterpolator(new BounceInterpolator());
        return mEnterAnimation;
    }

    /**
     * Fades from fully transparent to opaque in 600 ms; chained tooltips and the sequence's
     * default overlay use it.
     */
    private static Animation getEnterAnimation() {
        Animation mEnterAnimation = new AlphaAnimation(POSITION_0, POSITION_1);
        mEnterAnimation.setDuration(ANIMATION_DURATION_NORMAL);
        mEnterAnimation.setFillAfter(true);
        return mEnterAnimation;
    }
    /**
     * The reverse of the enter fade, opaque to transparent in 600 ms; only the sequence's default
     * overlay uses it.
     */
    private static Animation getExitAnimation() {
        Animation mExitAnimation = new AlphaAnimation(POSITION_1, POSITION_0);
        mExitAnimation.setDuration(ANIMATION_DURATION_NORMAL);
        mExitAnimation.setFillAfter(true);
        return mExitAnimation;
    }

    /**
     * Inflates the custom tooltip layout and hides the title or description view when its text is
     * null or empty. It then wraps the view in a ToolTip with fixed colours, the given gravity and
     * the given enter animation. Any RuntimeException during this work makes it return null, and
     * callers hand that null straight to the guide.
     */
    private static ToolTip getToolTip(Activity activity, String title, String description, int gravity, Animation animation, int marginLeft, int marginTop) {
        ToolTip toolTip = null;

        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View toolTipViewGroup = inflater.inflate(R.layout.tooltip, null);
            View toolTipContainer = toolTipViewGroup.findViewById(R.id.toolTip_container);
            TextView toolTipTitleTV = (TextView) toolTipViewGroup.findViewById(R.id.title);
            TextView toolTipDescriptionTV = (TextView) toolTipViewGroup.findViewById(R.id.description);
            // Margins are set only when at least one is positive; with both zero the layout's own
            // margins stay. The container's layout params must be LinearLayout params, otherwise
            // the cast throws and the catch below returns null.
            if (marginLeft > 0 || marginTop > 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolTipContainer.getLayoutParams();
                params.setMargins(marginLeft, marginTop, params.rightMargin, params.bottomMargin);
            }
            if (title != null && !title.isEmpty()) {
                toolTipTitleTV.setVisibility(View.VISIBLE);
                toolTipTitleTV.setText(title);
            } else {
                toolTipTitleTV.setVisibility(View.GONE);
            }
            if (description != null && !description.isEmpty()) {
                toolTipDescriptionTV.setVisibility(View.VISIBLE);
                toolTipDescriptionTV.setText(description);
            } else {
                toolTipDescriptionTV.setVisibility(View.GONE);
            }

            // A description that is null or only whitespace becomes an empty string here, while
            // the title goes in unchanged; the visibility check above uses isEmpty, so a
            // whitespace-only description still shows in the custom view.
            toolTip = new ToolTip().setTitle(title).setDescription(description == null || description.trim().length() <= 0? "" : description) //ToolTip Description
                    .setTextColor(activity.getResources().getColor(R.color.white01)) // Text Color
                    .setBackgroundColor(activity.getResources().getColor(R.color.yellow02)) // ToolTip background color
                    .setShadow(false)
                    .setGravity(gravity)
                    .setEnterAnimation(animation)
                    .setCustomView((ViewGroup) toolTipViewGroup);
        }catch(RuntimeException e){
            // Inflating the tooltip failed; no tooltip is returned.
        }
        return toolTip;
    }

    /**
     * Makes a circular, semi-transparent dark overlay that blocks clicks on the content beneath; a
     * holeRadius of zero or less keeps the library's default hole size.
     */
    private static Overlay getOverlay(Activity activity, int holeRadius) {
        Overlay overlay = new Overlay()
                .setBackgroundColor(activity.getResources().getColor(R.color.black60opacity))
                .disableClick(true)
                .setStyle(Overlay.Style.Circle);
        if (holeRadius > 0) {
            overlay.setHoleRadius(holeRadius);
        }
        return overlay;
    }

    /**
     * Plays a single tooltip right away on the target using the Click technique, with a
     * translucent white pointer. A non-null onClick is attached to the overlay, so it fires when
     * the dimmed area is tapped.
     */
    public static TourGuide addTooTip(Activity activity, View targetSource, String title, String description, int gravity, View.OnClickListener onClick) {
        TourGuide guide = null;
        if (targetSource != null && activity != null && title != null && title.trim().length() != 0) {
            ToolTip toolTip = getToolTip(activity, title, description, gravity, getAnimation(), 0, 0);
            Overlay overlay = getOverlay(activity, 0);
            // Only a target whose width and height are both zero, for example one set to GONE, is
            // made visible before playing, so the guide has something to anchor to.
            if (targetSource.getHeight() == 0 && targetSource.getWidth() == 0) {
                targetSource.setVisibility(View.VISIBLE);
            }
            if (onClick != null)
                overlay.setOnClickListener(onClick);
            guide = TourGuide.init(activity).with(TourGuide.Technique.Click)
                    .setPointer(new Pointer().setColor(activity.getResources().getColor(R.color.white60opacity)))
                    .setToolTip(toolTip)
                    .setOverlay(overlay)
                    .playOn(targetSource);
        }
        return guide;
    }

    /**
     * Takes the same input checks as addTooTip but returns a guide that is not yet shown
     * (playLater); pass the results to playInSequence. It uses the fade-in, a custom hole radius
     * and margins, and sets no pointer or technique.
     */
    public static ChainTourGuide getChainTourGuide(Activity activity, View targetSource, String title, String description, int gravity, int holeRadius, int marginLeft, int marginTop) {
        ChainTourGuide guide = null;
        if (targetSource != null && activity != null && title != null && title.trim().length() != 0) {
            ToolTip toolTip = getToolTip(activity, title, description, gravity, getEnterAnimation(), marginLeft, marginTop);
            if (targetSource.getHeight() == 0 && targetSource.getWidth() == 0) {
                targetSource.setVisibility(View.VISIBLE);
            }

            guide = ChainTourGuide.init(activity)
                    .setToolTip(toolTip).
                            setOverlay(getOverlay(activity, holeRadius))
                    .playLater(targetSource);

        }
        return guide;
    }

    /**
     * Sets sequence-wide defaults: a fading overlay, no pointer, and moving on by tapping the
     * overlay. It starts a fresh ChainTourGuide on the activity only to drive the sequence.
     */
    public static void playInSequence(Activity activity, ChainTourGuide ... guides){
        Sequence sequence = new Sequence.SequenceBuilder()
                .add(guides)
                .setDefaultOverlay(new Overlay()
                        .setEnterAnimation(getEnterAnimation())
                                .setExitAnimation(getExitAnimation())
                )
                .setDefaultPointer(null)
                .setContinueMethod(Sequence.ContinueMethod.Overlay)
                .build();
        ChainTourGuide.init(activity).playInSequence(sequence);
    }
}
