/*
 * Banner view that shows the current partner's image and opens the partner's web page when tapped.
 * The partner is looked up by a referral code taken from the signed-in user or, failing that, from
 * a received referral id. With no enabled partner the whole banner container is hidden. The banner
 * type attribute picks both the inflated layout and which banner image is downloaded.
 */
package com.solrebex.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.PartnerModel;
import com.solrebex.models.UserModel;

public class PartnerBanner extends RelativeLayout implements View.OnClickListener {
    /**
     * Type 0 selects the 10:1 layout and image; any other value selects the 16:10 layout and the
     * 8x5 image.
     */
    public static final int BANNER_10_X_1 = 0;

    private int mBannerType;
    private int mImageWidth;

    public PartnerBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PartnerBanner);
        mBannerType = a.getInteger(R.styleable.PartnerBanner_bannerType, BANNER_10_X_1);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view, so the banner views become its children and findViewById can
        // reach them.
        inflater.inflate((mBannerType == BANNER_10_X_1 ? R.layout.partner_banner_10_1 : R.layout.partner_banner_16_10), this);
        View bannerView = findViewById(R.id.partner_banner);
        if (bannerView != null) {
            bannerView.setOnClickListener(this);
        }

        // Display width is passed to the downloader as the target image width.
        mImageWidth = Utils.displayWidth(context);
        updatePartnerBanner();

        a.recycle();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            PartnerModel partner;
            String url;
            switch (v.getId()) {
                case R.id.partner_banner:
                    partner = ContentManager.getInstance().getPartner(getRefCode());
                    if (partner != null && partner.isEnabled()) {
                        url = partner.getWebUrl();
                        if (url.trim().length() != 0) {
                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;
                            startViewActivity(url);
                        }
                    }
                    break;
            }
        }
    }

    private void startViewActivity(String url) {
        // The view's context is cast to Activity to start the view intent.
        Activity activity = (Activity) getContext();
        if (activity != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        }
    }

    /**
     * Can be called again to re-evaluate the partner; it also runs once from the constructor.
     */
    public void updatePartnerBanner() {
        View partnerBannerContainer = findViewById(R.id.partner_banner_container);
        ImageView partnerBanner = ((ImageView) findViewById(R.id.partner_banner));

        if (partnerBanner != null && partnerBannerContainer != null) {
            PartnerModel partner = ContentManager.getInstance().getPartner(getRefCode());
            if (partner != null && partner.isEnabled()) {
                partnerBannerContainer.setVisibility(View.VISIBLE);
                String bannerUrl = (mBannerType == BANNER_10_X_1 ? partner.getBanner10x1() : partner.getBanner8x5());
                StayApplication.mImageDownloader.download(bannerUrl, partnerBanner, false,
                        R.drawable.image_placeholder, 0, partner.toLocalFile(bannerUrl), mImageWidth, -1, true, false);
            } else {
                // GONE rather than INVISIBLE, so a missing partner takes no layout space.
                partnerBannerContainer.setVisibility(View.GONE);
            }
        }
    }

    private String getRefCode() {

        UserModel user = ContentManager.getInstance().getUser();
        // The user's ref code wins over a received referral id; when neither exists, null is
        // passed on to getPartner.
        if (user != null && user.getRefCode() != null) {
            return user.getRefCode();
        } else if (ContentManager.getInstance().hasReffPidReceived()) {
            return ContentManager.getInstance().getReffPidReceived();
        } else {
            return null;
        }
    }

}
