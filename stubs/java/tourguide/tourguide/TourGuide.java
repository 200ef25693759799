/*
 * Stand-in for tourguide.tourguide.TourGuide of the TourGuide library, which no registry serves. playOn
 * puts plain views over the activity's window once the target is laid out: the overlay (dimmed, with a
 * round hole over the target), a dot on the target for the pointer, and the tool tip beside the target;
 * cleanUp takes them away again.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TourGuide {
    /** Click, the one technique: the pointer marks where to tap. */
    public enum Technique { Click }

    final Activity mActivity;
    Pointer mPointer;
    ToolTip mToolTip;
    Overlay mOverlay;
    View mTarget;
    Runnable mOnOverlayClick;
    private final List<View> mShown = new ArrayList<View>();
    private boolean mCleanedUp;

    TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * The technique argument is ignored in this stub, unlike the TourGuide library, whose with
     * keeps the technique for the guide to use.
     */
    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        mPointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        mTarget = target;
        mCleanedUp = false;
        target.post(new Runnable() {
            @Override
            public void run() {
                if (!mCleanedUp) {
                    show();
                }
            }
        });
        return this;
    }

    public void cleanUp() {
        mCleanedUp = true;
        final List<View> views = new ArrayList<View>(mShown);
        mShown.clear();
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                for (View view : views) {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            }
        };
        Animation exit = mOverlay == null ? null : mOverlay.mExitAnimation;
        if (exit != null && !views.isEmpty()) {
            views.get(0).startAnimation(exit);
            views.get(0).postDelayed(remove, exit.getDuration());
        } else {
            remove.run();
        }
    }

    private void show() {
        ViewGroup root = (ViewGroup) mActivity.getWindow().getDecorView();
        int[] at = new int[2];
        mTarget.getLocationInWindow(at);
        Rect target = new Rect(at[0], at[1], at[0] + mTarget.getWidth(), at[1] + mTarget.getHeight());
        if (mOverlay != null) {
            View overlay = new OverlayView(mActivity, mOverlay, target);
            add(root, overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            if (mOverlay.mEnterAnimation != null) {
                overlay.startAnimation(mOverlay.mEnterAnimation);
            }
        }
        if (mPointer != null) {
            int size = dp(24);
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(mPointer.mColor);
            View pointer = new View(mActivity);
            pointer.setBackground(dot);
            add(root, pointer, size, size, target.centerX() - size / 2, target.centerY() - size / 2);
        }
        if (mToolTip != null) {
            View tip = toolTipView();
            tip.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            int w = tip.getMeasuredWidth();
            int h = tip.getMeasuredHeight();
            int gravity = mToolTip.mGravity;
            int x = (gravity & Gravity.RIGHT) == Gravity.RIGHT ? target.right - w
                    : (gravity & Gravity.LEFT) == Gravity.LEFT ? target.left : target.centerX() - w / 2;
            int y = (gravity & Gravity.TOP) == Gravity.TOP ? target.top - h
                    : (gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? target.bottom : target.centerY() - h / 2;
            x = Math.max(0, Math.min(x, root.getWidth() - w));
            y = Math.max(0, Math.min(y, root.getHeight() - h));
            add(root, tip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, x, y);
            if (mToolTip.mEnterAnimation != null) {
                tip.startAnimation(mToolTip.mEnterAnimation);
            }
        }
    }

    private View toolTipView() {
        View tip = mToolTip.mCustomView;
        if (tip == null) {
            TextView text = new TextView(mActivity);
            text.setText(mToolTip.mDescription.isEmpty() ? mToolTip.mTitle
                    : mToolTip.mTitle + "\n" + mToolTip.mDescription);
            text.setTextColor(mToolTip.mTextColor);
            text.setBackgroundColor(mToolTip.mBackgroundColor);
            text.setPadding(dp(12), dp(8), dp(12), dp(8));
            tip = text;
        } else if (tip.getParent() instanceof ViewGroup) {
            ((ViewGroup) tip.getParent()).removeView(tip);
        }
        if (mToolTip.mShadow) {
            tip.setElevation(dp(4));
        }
        return tip;
    }

    private void add(ViewGroup root, View view, int width, int height, int x, int y) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        root.addView(view, params);
        mShown.add(view);
    }

    private int dp(int value) {
        return Math.round(value * mActivity.getResources().getDisplayMetrics().density);
    }

    /** The dimming layer: its colour everywhere but a circle over the target; takes taps when asked to. */
    private class OverlayView extends View {
        private final Overlay mSpec;
        private final Path mHole = new Path();

        OverlayView(Context context, Overlay spec, Rect target) {
            super(context);
            mSpec = spec;
            int radius = spec.mHoleRadius > 0 ? spec.mHoleRadius
                    : Math.max(target.width(), target.height()) / 2;
            mHole.addCircle(target.centerX(), target.centerY(), radius, Path.Direction.CW);
            if (spec.mDisableClick || spec.mOnClickListener != null || mOnOverlayClick != null) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSpec.mOnClickListener != null) {
                            mSpec.mOnClickListener.onClick(v);
                        }
                        if (mOnOverlayClick != null) {
                            mOnOverlayClick.run();
                        }
                    }
                });
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipPath(mHole, Region.Op.DIFFERENCE);
            canvas.drawColor(mSpec.mBackgroundColor);
            canvas.restore();
        }
    }
}
