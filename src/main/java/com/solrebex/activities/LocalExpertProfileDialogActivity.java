/*
 * Shows a local expert's profile in a dialog: avatar, name, tagline, cover image and up to four
 * contact rows for Facebook, website, Twitter and Instagram. User data comes from ContentManager's
 * friend lookup for the user id extra. When every contact field is blank, the city and guide ids
 * are used to refetch guide details. A GUIDE_CHANGED local broadcast for the same city and guide
 * then redraws the view. Tapping a contact row opens its value with an ACTION_VIEW intent.
 */
package com.solrebex.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.UserModel;

public class LocalExpertProfileDialogActivity extends StayDialogActivity implements View.OnClickListener {

    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;
    private String mCityID;
    private String mGuideID;
    private String mUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.local_expert_profile_dialog);

        mCityID = getIntent().getStringExtra("com.solrebex.city_id");
        mGuideID = getIntent().getStringExtra("com.solrebex.guide_id");
        mUserID = getIntent().getStringExtra("com.solrebex.user_id");

        //restore city and guide ID from the saved state
        if (savedInstanceState != null) {
            // Intent extras take priority; saved state only fills a city or guide id that the
            // intent lacks.
            if (mCityID == null)
                mCityID = savedInstanceState.getString("com.solrebex.city_id");
            if (mGuideID == null)
                mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
        }

        // Each row's root and its text view are both clickable, and onClick handles each pair with
        // one case.
        Utils.registerOnClickListeners(new int[]{R.id.facebook_root,
                R.id.facebook_page, R.id.website_root, R.id.website, R.id.twitter_root, R.id.twitter_id, R.id.instagram_root,
                R.id.instagram}, this, this);

        registerReceiver();
        updateView();
    }

    /**
     * Shows or hides one contact row and copies the text into both the text and the tag, since
     * onClick reads the tag. It also threads a flag through successive calls. The first call with
     * non-blank text while the flag is false gives that row the flat-bottom rounded background,
     * hides its separator and returns true, so later rows keep their look. Example: Facebook blank
     * and website set makes the Facebook call return false, and the website call styles its row
     * and returns true. When the root view is absent, the flag comes back unchanged.
     */
    private boolean setItem(String text, int rootViewID, int textViewID, int sepratorView, boolean isLastItemSet) {
        LinearLayout rootView = (LinearLayout)findViewById(rootViewID);
        if(rootView != null)
        {
            rootView.setVisibility((text != null && text.trim().length() > 0) ? View.VISIBLE : View.GONE);
        // The text view is looked up and filled only when the root view exists.
        TextView textView = (TextView)findViewById(textViewID);
        if(textView != null)
        {
            textView.setText(text);
            textView.setTag(text);
        }

            if(isLastItemSet == false)
            {
                if(text != null && text.trim().length() > 0)
                {
                    rootView.setBackgroundResource(R.drawable.item_flat_bottom_rounded_corner);
                    View seprator = findViewById(sepratorView);
                    if(seprator != null)
                        seprator.setVisibility(View.GONE);
                    isLastItemSet = true;
                }
            }
        }
        return isLastItemSet;
    }

    /**
     * Fills the dialog from the cached friend; called once from onCreate and again by the receiver
     * when the guide changes. A null user leaves the layout untouched.
     */
    private void updateView() {
        boolean lastItemSetForRoundedCorner = false;
        UserModel user = ContentManager.getInstance().getFriendBlocking(mUserID);
        if (user != null) {

            ImageView image = (ImageView) findViewById(R.id.user_image);
            if (image != null) {
                final String userImageUrl = user.getImage();
                ImageDownloader.Download download = new ImageDownloader.Download(image, userImageUrl);
                download.placeholderDrawable = getResources().getDrawable(R.drawable.placeholder_no_user_circular);
                download.width = image.getMeasuredWidth();
                download.height = image.getMeasuredHeight();
                download.localFile = ((user != null) ? user.toLocalFile(userImageUrl) : "");
                download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
                download.roundCornerRadius = getResources().getDimensionPixelSize(R.dimen.localExpertsCircularAvtarRadius);
                StayApplication.mImageDownloader.download(download);
            }
            TextView userName = (TextView) findViewById(R.id.user_name);
            if (userName != null) {
                userName.setText(user.getFirstName() + " " + user.getLastName());
            }
            TextView userTagLine = (TextView) findViewById(R.id.user_tagline);
            if (userTagLine != null) {
                userTagLine.setText(user.getTagline());
            }

            // The flag passes through the four calls in this order, so the first non-blank of
            // Facebook, website, Twitter and Instagram gets the rounded bottom. Facebook passes -1
            // as its separator id, which findViewById resolves to null, so no separator is hidden
            // for it.
            lastItemSetForRoundedCorner = setItem(user.getFacebookPage(), R.id.facebook_root, R.id.facebook_page, -1, lastItemSetForRoundedCorner);
            lastItemSetForRoundedCorner = setItem(user.getWebsite(), R.id.website_root, R.id.website, R.id.separator_website, lastItemSetForRoundedCorner);
            lastItemSetForRoundedCorner = setItem(user.getTwitterID(), R.id.twitter_root, R.id.twitter_id, R.id.separator_twitter, lastItemSetForRoundedCorner);
            lastItemSetForRoundedCorner = setItem(user.getInstagram(), R.id.instagram_root, R.id.instagram, R.id.seperator_instagram, lastItemSetForRoundedCorner);

            // A false flag means all four rows are hidden, so fresh guide details are requested;
            // their arrival triggers a redraw through the GUIDE_CHANGED receiver.
            if(lastItemSetForRoundedCorner == false)
                refetchUserIfContactInfoMissing();


            View messageRoot = findViewById(R.id.message_root);
            if(messageRoot != null)
            {
                // The message row is shown only when no contact row is visible.
                messageRoot.setVisibility(lastItemSetForRoundedCorner ? View.GONE : View.VISIBLE);
            }

            ImageView userCoverImage = (ImageView) findViewById(R.id.user_cover_image);
            if (userCoverImage != null) {
                String coverImage = user.getCoverImage();
                // A null cover image is passed on as is; only an empty string falls back to the
                // profile image.
                if(coverImage != null)
                {
                    if(coverImage.length() <= 0)// empty cover image, fall back to the profile image
                        coverImage = user.getImage();

                }
                ImageDownloader.Download download = new ImageDownloader.Download(userCoverImage, coverImage);
                // The placeholder reuses the top-only rounded rectangle that also becomes the
                // container background below.
                download.placeholderDrawable = ((LayerDrawable) getResources().getDrawable(R.drawable.rounded_corner_rectangle_top_only));
                download.width = userCoverImage.getMeasuredWidth();
                download.height = userCoverImage.getMeasuredHeight();
                download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
                download.roundCornerRadius = getResources().getDimensionPixelSize(R.dimen.buttonRoundCornerRadius);
                StayApplication.mImageDownloader.download(download);

                RelativeLayout userCoverImageContainer = (RelativeLayout)findViewById(R.id.user_cover_image_container);
                if(userCoverImageContainer != null)
                    userCoverImageContainer.setBackgroundResource(R.drawable.rounded_corner_rectangle_top_only);
            }

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.instagram_root:
            case R.id.instagram:
            {
                TextView instagram = (TextView) findViewById(R.id.instagram);
                if (instagram != null) {
                    // The tag holds the raw text set by setItem. The intent is first restricted to
                    // the app package named below; if that app is absent, startActivity throws
                    // ActivityNotFoundException and the same URI opens without the package
                    // restriction.
                    Uri instagramUri = Uri.parse(instagram.getTag().toString());
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, instagramUri);
                    instagramIntent.setPackage("com.instagram.android");
                    try {
                        startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(instagram.getTag().toString())));
                    }
                }
            }
            break;
            case R.id.twitter_root:
            case R.id.twitter_id:
            {
                TextView twitterID = (TextView) findViewById(R.id.twitter_id);
                if (twitterID != null) {
                    String twitter = twitterID.getTag().toString();
                    // The handle is tried with the app's own URI scheme; any exception falls back
                    // to the web profile URL with the same handle appended.
                    try {
                        // prefer the Twitter app, fall back to the web page
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("twitter://user?screen_name=" + twitter)));

                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/#!/" + twitter)));
                    }
                }
            }
            break;
            case R.id.website_root:
            case R.id.website:
            {
                TextView webSite = (TextView) findViewById(R.id.website);
                if (webSite != null) {
                    String url = webSite.getTag().toString();
                    if ((url != null) && (url.length() != 0)) {
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        this.startViewActivity(Uri.parse(url));
                    }
                }
            }
            break;

            case R.id.facebook_root:
            case R.id.facebook_page:
            {
                TextView faceBookPage = (TextView) findViewById(R.id.facebook_page);
                if (faceBookPage != null) {
                    String facebookUrl = faceBookPage.getTag().toString();
                    if (facebookUrl != null && facebookUrl.length() != 0) {
                        if (!facebookUrl.startsWith("http://") && !facebookUrl.startsWith("https://"))
                            facebookUrl = "http://" + facebookUrl;
                        this.startViewActivity(Uri.parse(facebookUrl));
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    private void refetchUserIfContactInfoMissing()
    {
        // Re-reads the user and requests guide details only when all four contact fields are null
        // or empty.
        UserModel user = ContentManager.getInstance().getFriendBlocking(mUserID);
        if (user != null && (user.getFacebookPage() == null || user.getFacebookPage().trim().length() <= 0)
        && (user.getWebsite()== null || user.getWebsite().trim().length() <= 0)
        && (user.getTwitterID()== null || user.getTwitterID().toString().length() <= 0)
        && (user.getInstagram()== null || user.getInstagram().toString().length() <= 0))
        {
            // Both the city and the guide id are needed for the request; without either, no
            // refetch happens.
            if(mCityID != null && mGuideID  != null)
                ContentManager.getInstance().fetchGuideDetails(mCityID, mGuideID, true, true);
        }
    }

    private void registerReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.GUIDE_CHANGED");
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                String guideID = Utils.getStringExtra(intent, "com.solrebex.content.ID", "");
				String cityID = Utils.getStringExtra(intent, "com.solrebex.content.CITY_ID", "");

                // Only broadcasts for this exact guide and city redraw the dialog; missing extras
                // default to an empty string and then match only if the stored id is also empty.
                if (action != null && "com.solrebex.content.GUIDE_CHANGED".equals(action) && guideID != null && mGuideID != null && guideID.equals(mGuideID)
						&& cityID != null && mCityID != null && cityID.equals(mCityID))
                {
                    updateView();
                }
            }
        };
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the local receiver so that updateView is no longer called after the activity
        // is destroyed.
        if(mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void startViewActivity(Uri uri) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(viewIntent);
    }
}
