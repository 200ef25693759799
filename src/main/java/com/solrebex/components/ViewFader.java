/*
 * Changes a view's visibility using the platform fade animations. Hiding fades the view out, and a
 * Listener applies the target visibility only when the fade ends. Showing makes the view visible
 * at once and then fades it in.
 */
package com.solrebex.components;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ViewFader {

    public static void fadeTo(View targetView, int targetVisibility) {
        final Animation running = targetView.getAnimation();
        if (targetVisibility == View.VISIBLE && running != null) {
            // A running fade-out would hide the view when it ends, so it is stopped without that.
            running.setAnimationListener(null);
            targetView.clearAnimation();
        }
        // Does nothing when the view already has the target visibility. A view that is still
        // fading out counts as VISIBLE, so a second hide starts another fade-out.
        if (targetView.getVisibility() != targetVisibility) {
            if (targetVisibility != View.VISIBLE) {
                final Animation fadeOut = AnimationUtils.loadAnimation(targetView.getContext(), android.R.anim.fade_out);
                fadeOut.setAnimationListener(new Listener(targetView, targetVisibility));
                targetView.startAnimation(fadeOut);
            } else {
                final Animation fadeIn = AnimationUtils.loadAnimation(targetView.getContext(), android.R.anim.fade_in);
                // Made visible before the fade starts, so the animation is drawn.
                targetView.setVisibility(View.VISIBLE);
                targetView.startAnimation(fadeIn);
            }
        }
    }

    private static class Listener implements Animation.AnimationListener {

        private final View mView;
        private final int mVisibility;

        Listener(View view, int visibility) {
            mView = view;
            mVisibility = visibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Applies the requested hidden visibility only once the fade-out has finished.
            mView.setVisibility(mVisibility);
        }

    }

}
