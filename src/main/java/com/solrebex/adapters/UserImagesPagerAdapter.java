/*
 * Shows each guide owner's avatar as a circular image in a ViewPager, with the current page at
 * full scale and the others at half scale. During a scroll the two adjacent avatars are scaled in
 * proportion to the offset. Each view is tagged with its position, which lets onPageScrolled and
 * onClick find views through the pager passed in. Tapping an avatar that is not current moves the
 * pager to it.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.components.PagerContainer;
import com.solrebex.components.ScalableCircularImageView;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;

import java.util.List;

public class UserImagesPagerAdapter extends BasePagerAdapter<GuideModel> implements PagerContainer.OnPageScrolled, View.OnClickListener {
    private static final String TAG = "UserImagesPagerAdapter";

    private static final float SMALL_SCALE = 0.5f;
    private static final float BIG_SCALE = 1.0f;
    /**
     * 0.5, the amount an avatar grows or shrinks over one full page of scrolling.
     */
    private static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

    private ViewPager mPager;

    public UserImagesPagerAdapter(Context context, List<GuideModel> guides, ViewPager pager) {
        super(context, guides);
        mPager = pager;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {

        ScalableCircularImageView v;
        if (view == null) {
            v = new ScalableCircularImageView(getContext());
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setOnClickListener(this);
        } else {
            v = (ScalableCircularImageView) view;
        }
        // the current page is shown at full size, the others small
        v.setScaleBoth(mPager.getCurrentItem() == position ? BIG_SCALE : SMALL_SCALE);
        // The boxed Integer tag is what findViewWithTag and onClick later match against.
        v.setTag(position);
        updateView(position, v);
        return v;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Offsets outside 0 to 1 are ignored.
        if (positionOffset >= 0f && positionOffset <= 1f) {

            ScalableCircularImageView left = getUserImageView(position);
            ScalableCircularImageView right = getUserImageView(position + 1);

            // Interpolates linearly: at offset 0.4 the left avatar gets 1.0 - 0.5 * 0.4 = 0.8 and
            // the right gets 0.5 + 0.2 = 0.7.
            float scaleLeft = BIG_SCALE - DIFF_SCALE * positionOffset;
            if (left != null) {
                left.setScaleBoth(scaleLeft);
            }
            if (right != null) {
                float scaleRight = SMALL_SCALE + DIFF_SCALE * positionOffset;
                right.setScaleBoth(scaleRight);
            }

            // reset the rest to small
            if (positionOffset == 0) {
                // Once the scroll settles, every other tagged child is set small, which also
                // corrects views that were not adjacent during the scroll.
                int count = mPager.getChildCount();
                View view;
                for (int i = 0; i < count; i++) {
                    view = mPager.getChildAt(i);
                    if (view instanceof ScalableCircularImageView && view.getTag() != null && !view.getTag().equals(position)) {
                        ((ScalableCircularImageView) view).setScaleBoth(SMALL_SCALE);
                    }
                }
            }
        }
    }

    protected ScalableCircularImageView getUserImageView(int position) {
        // findViewWithTag compares tags with equals, so the Integer tag matches; a view of another
        // type yields null.
        View view = mPager.findViewWithTag(position);
        if (view != null && view instanceof ScalableCircularImageView) {
            view = (ScalableCircularImageView) view;
        } else {
            view = null;
        }
        return (ScalableCircularImageView) view;
    }

    // Shows the image of the guide owner at the given position
    protected void updateView(int position, ScalableCircularImageView image) {
        // The guide at this position must be non-null.
        updateUserImage(image, get(position).getOwner());
    }

    protected void updateUserImage(ImageView imageView, UserModel userModel) {

        String userImageUrl = "";
        if (userModel != null) {
            userImageUrl = userModel.getImage();
        }

        // With no user, an empty URL and an empty local path are passed.
        StayApplication.mImageDownloader.download(userImageUrl, imageView, true, R.drawable.placeholder_no_user, 0, userModel != null ? userModel.toLocalFile(userImageUrl) : "", -1, -1, false, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            // The tag is the Integer position set in getView.
            final int pageNumber = (Integer) v.getTag();
            if (pageNumber != mPager.getCurrentItem()) {
                mPager.setCurrentItem(pageNumber);
            }
        }
    }
}
