/*
 * Shows one featured guide of a city as a ListView with an inflated header (image, ribbon, title,
 * user bar and action buttons) and a description footer, on top of the place list from
 * BaseGuideDetailFragment. onCreateView sets up the toolbar and adds the header and footer, and
 * onActivityCreated sets the title, asks ContentManager to fetch the city's user guides and calls
 * updateView when a complete guide for mGuideID is already cached. updateView fills the header
 * views from that guide, or from placeholder defaults when none is cached. The fragment is the
 * click listener for header, footer, toolbar actions and list items, and onClick routes each view
 * ID to map, favourite, user profile, share or add-place handling.
 */
package com.solrebex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayHandlers;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.activities.CityActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.adapters.StayCityCollectionPagerAdapter;
import com.solrebex.components.DrawerLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;

/**
 * A Fragment displaying the Featured guide. Displays a list of
 * places the user can go to.
 */
public class FeaturedGuideDetailFragment extends BaseGuideDetailFragment implements View.OnClickListener,
        StaySingleFragmentActivity.UpableFragment {

    /**
     * Also returned by getAddPlaceTag, so add-place handling in the base class is tagged with this
     * fragment's name.
     */
    public static final String TAG = "FeaturedGuideDetailFragment";

    /**
     * Request code handed to StayHandlers.onUserProfileClicked when any of the user image, name or
     * tagline views is tapped.
     */
    public static final int RESULT_USER_IMAGE_CLICKED = 1011;

    public FeaturedGuideDetailFragment() {
        super();
    }

    /**
     * Arguments come from the base class getArgs, with the third argument always true here;
     * mGuideID and mCityID used below are base class fields.
     */
    public static final FeaturedGuideDetailFragment newInstance(String guideID, String cityID) {
        FeaturedGuideDetailFragment fragment= new FeaturedGuideDetailFragment();
        Bundle args = getArgs(guideID, cityID, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // The instanceof test already rules out null; the toolbar helper gets the city name, or
        // null when the city is not cached, and its fourth argument is true on phones and false on
        // tablets.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            CityModel city = ContentManager.getInstance().getCity(mCityID);
            Toolbar toolbar = (Toolbar)contentView.findViewById(R.id.toolbar);
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity)getActivity(), city != null ? city.getName() : null, toolbar,
                    !DeviceUtils.isTablet(getActivity()), true);
        }

        // Add header and footer views to the ListView.
        ListView list = (ListView) contentView.findViewById(android.R.id.list);
        // Header and footer are added on each view creation, so updateView can later find their
        // child views through the list itself.
        if (list != null) {
            addGuideHeader(inflater, list);
            addGuideDescriptionFooter(inflater, list);
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Update the title with the city name.
        CityModel city = ContentManager.getInstance().getCity(mCityID);
        if (city != null) {
            ToolbarUtils.updateTitleText(getActivity(), getString(R.string.city_guide, city.getName()));
        }

        // Make sure the city's user guides get fetched.
        ContentManager.getInstance().ensureAllCityUserGuidesFetched(mCityID);

        // Refresh the UI right away if the complete guide is already available.
        GuideModel someGuide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);
        // With no complete guide cached yet, this method makes no updateView call.
        if (someGuide != null) {
            updateView();
        }
    }

    @Override
    protected void updateView() {
        super.updateView();

        // Get UI elements.
        ListView list = getListView();
        // getListView can be null before the view exists; returning here leaves the header
        // untouched.
        if (list == null) {
            // We're not here yet.
            return;
        }

        // Get the data we will update the UI elements with.
        String title = "Unknown guide";
        // These defaults are what the header shows when no complete guide is cached: a fixed
        // placeholder title, empty texts and a hidden ribbon.
        String tagline = "";
        String description = "";
        String image = "";
        String localImage = "";
        boolean ribbon = false;
        String userHandle = "";
        String userImage = "";
        String localUserImage = "";

        updateToolbarActionViews(false);

        // Refresh UI with what we've got.
        GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);
        // All guide fields are read from the same cached guide; toLocalFile maps each remote image
        // to its local file path for the downloader.
        if (guide != null) {
            title = guide.getTitle();
            image = guide.getImage();
            localImage = guide.toLocalFile(image);
            tagline = guide.getTagline();
            description = guide.getDescription();
            ribbon = guide.getEditorChoice();
            userImage = guide.getImage();
            localUserImage = guide.toLocalFile(userImage);
        }

        // Toggle ribbon.
        View ribbonLayout = list.findViewById(R.id.ribbon_layout);
        if (ribbonLayout != null) {
            // INVISIBLE rather than GONE keeps the ribbon's space in the header layout, so the
            // header does not shift when editor's choice toggles.
            ribbonLayout.setVisibility(ribbon ? View.VISIBLE : View.INVISIBLE);
        }

        // Update guide image.
        ImageView imageView = (ImageView) list.findViewById(R.id.guide_image);
        if (imageView != null) {
            // Both the remote URL and its local path go to the downloader, with the
            // placeholder_cityimage drawable and the display width as the target width.
            StayApplication.mImageDownloader.download(
                    image,
                    imageView, true, R.drawable.placeholder_cityimage, 0,
                    localImage, Utils.displayWidth(getActivity()), -1, true, false);
        }

        // Update title.
        TextView titleView = (TextView) list.findViewById(R.id.guideheader_title);
        if (titleView != null) {
            titleView.setText(title);
        }

        // The base class fills the brand and user bar in the header for the current guide.
        updateBrandUserBar(list, mGuideID);

        // Update owning user cover image.
        imageView = (ImageView) list.findViewById(R.id.user_coverimage);
        if (imageView != null) {
            StayApplication.mImageDownloader.download(
                    userImage,
                    imageView, true, R.drawable.placeholder_cityimage, 0,
                    localUserImage, Utils.displayWidth(getActivity()), -1, true, false);
        }

        // Update tagline.
        TextView taglineView = (TextView) list.findViewById(R.id.guide_tagline);
        if (taglineView != null) {
            taglineView.setText(tagline);
        }

        // Update description.
        TextView descriptionView = (TextView) list.findViewById(R.id.guide_description);
        if (descriptionView != null) {
            descriptionView.setText(description);
        }

        // Update owning user handle.
        TextView userHandleView = (TextView) list.findViewById(R.id.user_handle);
        if (userHandleView != null) {
            // The string resource is formatted with userHandle and passed through Utils.html, so
            // markup in the resource is shown styled.
            userHandleView.setText(Utils.html(getString(R.string.featured_guide_user_handle, userHandle)));
        }
    }

    /**
     * Must run while attached, since it calls getActivity().findViewById; the header is inflated
     * unattached because addHeaderView adds it to the list.
     */
    protected void addGuideHeader(LayoutInflater inflater, ListView list) {
        View header = inflater.inflate(R.layout.featured_guide_detail_header, list, false);

        // The map and favorite buttons are only shown when the drawer layout is present.
        View maybeDrawer = getActivity().findViewById(R.id.drawer_layout);
        // Map and favourite buttons stay in their layout state unless the activity hosts a
        // DrawerLayout with that ID.
        if (maybeDrawer != null && maybeDrawer instanceof DrawerLayout && header != null) {
            Button mapButton = (Button) header.findViewById(R.id.guide_map);
            if (mapButton != null) {
                mapButton.setVisibility(View.VISIBLE);
                mapButton.setText(getActivity().getString(R.string.ic_tab_map));
                mapButton.setOnClickListener(this);
            }

            Button favoriteButton = (Button) header.findViewById(R.id.guideheader_favorite);
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.VISIBLE);
                // mToggleFavoriteIcon picks a filled yellow star or a hollow white one;
                // updateFavoriteButton applies the same choice after a click.
                favoriteButton.setText(mToggleFavoriteIcon ?
                        getActivity().getString(R.string.ic_action_star_filled) : getActivity().getString(R.string.ic_action_star_hollow));
                favoriteButton.setTextColor(mToggleFavoriteIcon ?
                        getResources().getColor(R.color.yellow) : getResources().getColor(R.color.white01));
                favoriteButton.setOnClickListener(this);
            }
        }

        // Share and user views are wired whether or not the drawer exists.
        if (header != null) {
            // Set up the share button.
            Button shareButton = (Button) header.findViewById(R.id.guideheader_share);
            if (shareButton != null) {
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setText(getActivity().getString(R.string.ic_action_share));
                shareButton.setOnClickListener(this);
            }

            // Image, name and tagline all reach the same onClick case, which opens the profile of
            // the same user.
            ImageView userImage = (ImageView)header.findViewById(R.id.user_image);
            if (userImage != null) {
                userImage.setOnClickListener(this);
            }

            View userName = header.findViewById(R.id.user_name);
            if (userName != null) {
                userName.setOnClickListener(this);
            }

            // Assign a click listener to the user name field so it will display the user
            // profile.
            userName = header.findViewById(R.id.user_name);
            if (userName != null) {
                userName.setOnClickListener(this);
            }

            // Assign a click listener to the user tagline field so it will display the user
            // profile.
            View userTagline = header.findViewById(R.id.user_tagline);
            if (userTagline != null) {
                userTagline.setOnClickListener(this);
            }
        }

        // Add to the ListView.
        list.addHeaderView(header);
    }

    /**
     * The whole footer is registered with this fragment; onClick acts only on the view IDs it
     * lists.
     */
    protected void addGuideDescriptionFooter(LayoutInflater inflater, ListView list) {
        View footer = inflater.inflate(R.layout.featured_guide_description_footer, list, false);
        if (footer != null) {
            footer.setOnClickListener(this);
        }

        // Add to the ListView.
        list.addFooterView(footer);
    }

    /**
     * List item buttons route back to onClick, where the list_item_venue_add case handles adding a
     * place.
     */
    @Override
    protected View.OnClickListener getPlaceListAdapterOnClickListener() {
        return this;
    }

    @Override
    protected String getAddPlaceTag() {
        return TAG;
    }

    // Handle click events on toolbar, header and list item views.
    @Override
    public void onClick(View view) {
        // Toolbar action IDs and header button IDs share cases, so both open the same handler.
        switch (view.getId()) {
            // Map buttons.
            case R.id.action_map:
            case R.id.guide_map:
                onGuideMapClicked();
                break;

            case R.id.action_favorited:
            case R.id.guideheader_favorite:
                onFavoriteButtonClicked();
                // updateFavoriteButton runs after onFavoriteButtonClicked so the header star is
                // redrawn from mToggleFavoriteIcon as it stands after the click handler.
                updateFavoriteButton();
                break;

            case R.id.user_image:
            case R.id.user_name:
            case R.id.user_tagline:
                // Take the user ID from the user name view's tag, else from the guide's owner.
                String userID = null;
                // When the user_name view exists, userID is the string of its tag; the owner ID
                // fallback is used only when no such view is found.
                TextView userIDView = (TextView)findViewById(R.id.user_name);
                if (userIDView != null) {
                    userID = userIDView.getTag().toString();
                }
                if (userID == null) {
                    GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);
                    if (guide != null) {
                        userID = guide.getOwnerID();
                    }
                }

                // The profile is opened with this fragment as caller, so the result comes back
                // with RESULT_USER_IMAGE_CLICKED.
                StayHandlers.onUserProfileClicked(this, mCityID, mGuideID, userID, RESULT_USER_IMAGE_CLICKED);
                break;

            // Header share button.
            case R.id.guideheader_share:
                StayHandlers.shareGuide(getActivity(), mCityID, mGuideID);
                break;

            // List item views.
            case R.id.list_item_venue_add:
                onAddPlaceClicked(view);
                break;

        }
    }

    @Override
    public Intent getParentActivityIntent() {
        // Up navigation goes to CityActivity for the same city, opened on the guides tab by
        // passing that page's ordinal.
        Intent city = new Intent(getActivity(), CityActivity.class);
        city.putExtra("com.solrebex.city_id", mCityID);
        city.putExtra("com.solrebex.tab_number", StayCityCollectionPagerAdapter.Page.GUIDES_TAB.ordinal());
        return city;
    }

    /**
     * Update the header favorite button with the current favorite state.
     */
    public void updateFavoriteButton () {
        // Same text and colour choice as in addGuideHeader, applied to the header button already
        // in the list.
        Button favoriteButton = (Button)getListView().findViewById(R.id.guideheader_favorite);
        if (favoriteButton != null) {
            favoriteButton.setText(mToggleFavoriteIcon ?
                    getActivity().getString(R.string.ic_action_star_filled) : getActivity().getString(R.string.ic_action_star_hollow));
            favoriteButton.setTextColor(mToggleFavoriteIcon ?
                    getResources().getColor(R.color.yellow) : getResources().getColor(R.color.white01));
        }
    }

    @Override
    public void onRefresh() {
        // Pull to refresh hands over to the base class updateContent with true.
        updateContent(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The favourite tooltip is requested on every resume, not only on first display.
        showToolTipForFavoriteButton();
    }
}
