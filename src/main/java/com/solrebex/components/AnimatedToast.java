/*
 * Shows a view at fixed margins inside a FrameLayout and fades it in. After a delay it shrinks the
 * view and slides it left while a target TextView glows, then removes it. The public setters only
 * store values in a private Notification, and show() posts the show and hide runnables to a
 * Handler. handleShow adds the view and fades it in, and the delayed handleHide runs animateHide.
 * When that animation ends, cleanUp detaches the view and clears every reference. setView must be
 * called before show, and setGravity supplies the size and margins used when the view is added.
 */
package com.solrebex.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Toast-like view shown inside a FrameLayout. When hidden, it shrinks and moves toward a
 * target view, which glows briefly.
 */
public class AnimatedToast {
    
    private static final boolean LOG = false;
    private static final String TAG = "AnimatedToast";
    /**
     * Milliseconds the view stays up before the hide animation starts, unless setDuration changes
     * it.
     */
    private static final int DEFAULT_DURATION = 2000;
    
    /**
     * Holds all toast state; every public setter writes straight into it.
     */
    private Notification mNotification = new Notification();
    
    public AnimatedToast(FrameLayout container) {
        mNotification.mContainer = container;
    }
    
    public void show() {
        // Fails at once when setView has not been called.
        if (mNotification.mNextView == null) {
            throw new RuntimeException("setView must have been called");
        }
        mNotification.show();
    }
    
    public void setView(View view) {
        mNotification.mNextView = view;
    }

    public void setTarget(TextView target) {
        mNotification.mTarget = target;
    }
    
    /**
     * All five values are used when handleShow adds the view: the offsets become the left and top
     * margins, and the width and height become the exact pixel size.
     */
    public void setGravity(int gravity, int xOffset, int yOffset, int width, int height) {
        mNotification.mGravity = gravity;
        mNotification.mX = xOffset;
        mNotification.mY = yOffset;
        mNotification.mWidth = width;
        mNotification.mHeight = height;
    }

    /**
     * Takes effect only for a later show(), because the hide delay is scheduled there.
     */
    public void setDuration(int duration) {
        mNotification.mDuration = duration;
    }
    
    private static class Notification {
        /**
         * The view requested by setView. mView is the one currently attached, and the two differ
         * until handleShow adds the new one.
         */
        private View mNextView;
        private FrameLayout mContainer;
        private TextView mTarget;
        private View mView;
        private int mGravity;
        private int mX;
        private int mY;
        private int mWidth;
        private int mHeight;
        private int mDuration = DEFAULT_DURATION;
        
        private static final int GLOW_RADIUS = 20;
        /**
         * Milliseconds for the fade-in, for the shrink, and for each half of the glow.
         */
        private static final int ANIMATION_DURATION = 300;
        
        private final Runnable mShow = new Runnable() {
            @Override
            public void run() {
                handleShow();
            }
        };

        private final Runnable mHide = new Runnable() {
            @Override
            public void run() {
                handleHide();
            }
        };
    
        /**
         * A Handler built with no Looper binds to the Looper of the thread that creates the toast,
         * so the runnables run on that thread.
         */
        private final Handler mHandler = new Handler();
        
        /**
         * Both runnables go to the same Handler, so the hide runs mDuration ms after the show is
         * posted, not after the fade-in ends.
         */
        private void show() {
            mHandler.post(mShow);
            mHandler.postDelayed(mHide, mDuration);
        }
        
        private void handleShow() {
            // A repeated show with the same view does nothing. A new view first animates the old
            // one out.
            if (mView != mNextView) {
                // remove the old view if necessary
                handleHide();
                mView = mNextView;
                Context context = mView.getContext().getApplicationContext();
                if (context == null) {
                    context = mView.getContext();
                }
                
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight);
                params.gravity = mGravity;
                
                params.leftMargin = mX;
                params.topMargin = mY;
                
                // A view with a parent cannot be added again, so it is first removed from the
                // container.
                if (mView.getParent() != null) {
                    mContainer.removeView(mView);
                }
                mContainer.addView(mView, params);
                
                animateShow(mView);
            }
        }
        
        private void animateShow(final View view) {
            // Only alpha changes during the fade-in; the null arguments leave margins and size as
            // they are.
            ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    updateViewLayout(view, null, null, null, null, animation.getAnimatedFraction());
                }
            });
            alphaAnimator.setDuration(ANIMATION_DURATION);
            alphaAnimator.start();
        }
        
        private void animateHide(final View view, final TextView icon) {
            final int startLeft = mX;
            final int startWidth = view.getWidth();
            final int startHeight = view.getHeight();
            // For example, with mX at 300 the left margin slides to 200 over the animation.
            final int endLeft = Math.round(startLeft / 1.5f);
            final int topOffset = mY;
            
            ValueAnimator positionAnimator = ValueAnimator.ofInt(startLeft, endLeft);
            positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer leftMargin = (Integer) animation.getAnimatedValue();
                    float progress = animation.getAnimatedFraction();
                    float inverse = 1 - progress;
                    
                    // Moving the top down by half the height lost keeps the vertical centre fixed.
                    // At progress 0.5 with a 60 px view, the top moves down 15 and the height
                    // becomes 30.
                    int topMargin = topOffset + Math.round((progress * startHeight) / 2);
                    int width = Math.round(inverse * startWidth);
                    int height = Math.round(inverse * startHeight);

                    // Alpha follows the same inverse fraction, so the view fades as it shrinks.
                    updateViewLayout(view, leftMargin, topMargin, width, height, inverse);
                }
            });
            positionAnimator.setDuration(ANIMATION_DURATION);
            
            ValueAnimator shadowAnimator = ValueAnimator.ofFloat(0, 1);
            shadowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float osc = (Float) animation.getAnimatedValue();
                    if (icon != null) {
                        float radius = GLOW_RADIUS * osc;
                        // A zero radius with a transparent colour removes the shadow at the end of
                        // the reverse pass.
                        int color = (osc > 0) ? Color.WHITE : Color.TRANSPARENT;
                        icon.setShadowLayer(radius, 0, 0, color);
                   }
                }
            });
            // The glow starts halfway through the shrink and rises over 300 ms. With one REVERSE
            // repeat it falls back over another 300 ms, so the set ends about 750 ms after it
            // starts.
            shadowAnimator.setStartDelay(ANIMATION_DURATION / 2);
            shadowAnimator.setDuration(ANIMATION_DURATION);
            shadowAnimator.setRepeatCount(1);
            shadowAnimator.setRepeatMode(ValueAnimator.REVERSE);
            
            AnimatorSet animatorSet = new AnimatorSet();
            // cleanUp runs only after both the shrink and the glow have finished.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    cleanUp();
                }
            });
            animatorSet.playTogether(positionAnimator, shadowAnimator);
            animatorSet.start();
        }
        
        /**
         * A null argument leaves that property unchanged, and a width or height of zero or less is
         * skipped. The cast relies on handleShow having added the view with
         * FrameLayout.LayoutParams.
         */
        private void updateViewLayout(View view, Integer leftMargin, Integer topMargin, Integer width,
                Integer height, Float alpha) {
            if (view != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                if (leftMargin != null) params.leftMargin = leftMargin;
                if (topMargin != null) params.topMargin = topMargin;
                if (width != null && width > 0) params.width = width;
                if (height != null && height > 0) params.height = height;
                if (alpha != null) view.setAlpha(alpha);
                // Setting the params again requests a layout, so the margin and size changes show
                // on screen.
                view.setLayoutParams(params);
            }
        }
        
        /**
         * Clears every reference, including the container, so this instance cannot add a view
         * again once the hide ends.
         */
        private void cleanUp() {
            if (mView != null) {
                if (mView.getParent() != null) {
                    mContainer.removeView(mView);
                }
                mView = null;
            }
            mNextView = null;
            mContainer = null;
            mTarget = null;
        }
        
        private void handleHide() {
            if (mView != null) {
                // only animate a view that has actually been added
                if (mView.getParent() != null) {
                    animateHide(mView, mTarget);
                }
            }
        }
    }
}
