/*
 * A card view for one guide: the card layout is inflated into an aspect-ratio frame, then one size
 * profile is chosen from the view's tag at construction and applied once by layoutView. Each
 * setGuide call after that refreshes the card from the guide. The refresh covers the cover image,
 * either the owner's avatar and name or a strip of traveler avatars, the city or theme label, the
 * title, the ribbon, the favorite marker and the overlay. The guide, the settings, the metrics and
 * the mutated background drawables are shared by the update and layout methods. A static city-name
 * cache is shared by every card. Settings must be assigned before setGuide, because several update
 * steps read them.
 */
package com.solrebex.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.adapters.TravelerImagesAdapter;
import com.solrebex.components.AspectRatioFrameLayout;
import com.solrebex.components.HorizontalListView;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideItemView extends AspectRatioFrameLayout {
    
    /**
     * Tag value marking a placeholder card that offers to create a guide instead of showing one;
     * updateView then runs only updateCreateGuide.
     */
    public static final String CREATE_MY_GUIDE = "create_my_guide";
    private static final int LAYOUT = R.layout.list_item_guide;
    private static final int CORNER_RADIUS = R.dimen.marginBaseHalf;
    private static final String TAG = "GuideItemView";
    private static final String FEATURE_GUIDE = "feature_guide";
    private static final String MY_GUIDE = "my_guide";
    
    
    /**
     * Current guide; isEmpty treats null as an empty card, which is hidden or disabled piece by
     * piece.
     */
    GuideModel guide;
    /**
     * Both drawables are mutated in init, so recoloring them per guide does not change other users
     * of the same drawable resource.
     */
    GradientDrawable guideTitleBackground;
    GradientDrawable guideCardBackground;
    /**
     * Static, so it is shared by all cards. Keys are city IDs and values are upper-cased names. A
     * lookup that finds no city or no name is not stored, so it is retried on the next call.
     */
    private static final Map<String, String>  mCityNameCache = new HashMap<String, String>();
    GuideItemSettings settings;
    ViewGroup frame;
    ImageView guideImage;
    ViewGroup ribbonLayout;
    TextView guideTitle;
    ImageView userImage;
    View userImageContainer;
    TextView userName;
    TextView userTagLine;
    TextView favorite;
    LinearLayout userInfo;
    HorizontalListView travelersList;
    RelativeLayout userInfoLayout;
    TextView guideCity;
    AspectRatioFrameLayout guideImageLayout;
    LinearLayout guideInfoLayout;
    /**
     * Chosen once in init from the tag; changing the tag later does not change sizes.
     */
    private AdapterMetrics mMetrics;
    /**
     * Read through shouldMatchParentHeight and false by default, so the info block is placed below
     * the image unless a subclass overrides it.
     */
    private boolean mMatchParentHeight;
    View createNewGuide;
    /**
     * Only stored here; it changes the overlay at the next updateView, not immediately.
     */
    private boolean mSelected;
    View semiTransparentOverlay;

    /**
     * No tag has been set when init runs from this constructor, so the tag checks see null and the
     * normal metrics are used unless a subclass overrides those checks.
     */
    public GuideItemView(Context context, GuideItemSettings settings) {
        super(context);
        setSettings(settings);
        init(context);
    }
    
    /**
     * A tag given in the layout attributes is already set when init runs, so it can choose the
     * featured or my-guide metrics; settings stay unassigned until setSettings is called.
     */
    public GuideItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * The order matters: inflation must come before the findViewById calls, metrics must exist
     * before layoutView, and the overlay is added after inflation so it is the last child and is
     * drawn over the card.
     */
    protected void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(getLayoutId(), this, true);

        frame = (ViewGroup)findViewById(R.id.guide_layout_frame);
        guideImage = (ImageView)findViewById(R.id.list_item_stay_image);

        ribbonLayout = (ViewGroup)findViewById(R.id.list_item_stay_ribbon);
        guideTitle = (TextView)findViewById(R.id.list_item_stay_title);
        userImage = (ImageView)findViewById(R.id.list_item_stay_user_image);
        userImageContainer = findViewById(R.id.list_item_stay_user_image_container);
        userName = (TextView)findViewById(R.id.list_item_stay_user_name);
        userTagLine = (TextView) findViewById(R.id.list_item_stay_user_tagline);
        favorite = (TextView)findViewById(R.id.list_item_stay_favorite);
        guideCity = (TextView)findViewById(R.id.guide_city);
        mMetrics = getMetrics(context.getResources(), isFeatureGuide(), isMyGuide());
        travelersList = (HorizontalListView) findViewById(R.id.travelers_list);
        userInfo = (LinearLayout)findViewById(R.id.user_info);
        userInfoLayout = (RelativeLayout) findViewById(R.id.user_info_layout);
        guideImageLayout = (AspectRatioFrameLayout)findViewById(R.id.guide_image_layout);
        guideInfoLayout = (LinearLayout)findViewById(R.id.guide_info_layout);

        // The casts require both resources to be shape drawables; mutate gives this card its own
        // copy to tint.
        guideTitleBackground = (GradientDrawable)getResources().getDrawable(
                R.drawable.guide_card_title_background).mutate();
        guideCardBackground = (GradientDrawable)getResources().getDrawable(
                R.drawable.guide_card_placeholder).mutate();
        
        // Added after the inflated content so that, as the last child of the frame, it covers the
        // whole card when visible.
        semiTransparentOverlay = addSemiTransparentOverlay(context);
        createNewGuide = findViewById(R.id.create_new_guide_layout);
        
        // Needs both the found views and mMetrics, so it must stay last.
        layoutView();
    }
    
    /**
     * Subclasses can return another layout; it must still contain the IDs that are used without a
     * null check, such as the title, city and favorite views.
     */
    protected int getLayoutId() {
        return LAYOUT;
    }
    
    /**
     * A full-size child filled with the white85opacity color and hidden at first; updateOverlay
     * decides when it shows.
     */
    protected View addSemiTransparentOverlay(Context context) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        View overlay = new View(context);
        addView(overlay, lp);
        overlay.setBackgroundResource(R.color.white85opacity);
        overlay.setVisibility(View.GONE);
        return overlay;
    }
    
    protected boolean shouldMatchParentHeight() {
        return mMatchParentHeight;
    }
    
    /**
     * Refreshes the card at once. Apart from the create-guide tile, the refresh reads the guide's
     * ID, colors and title, so a guide is required.
     */
    public void setGuide(GuideModel guide) {
        this.guide = guide;
        
        updateView();
    }
    
    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    protected boolean isEmpty() {
        return guide == null;
    }
    
    protected boolean isFeatureGuide() {
        return FEATURE_GUIDE.equals(getTag());
    }
    
    protected boolean isCreateMyGuide() {
        return CREATE_MY_GUIDE.equals(getTag());
    }

    protected boolean isMyGuide() {
        return MY_GUIDE.equals(getTag());
    }

    /**
     * Sets displayGuideExtraInfo on the caller's object itself, so every card sharing that
     * settings object sees the flag as true.
     */
    protected void setSettings(GuideItemSettings settings) {
        this.settings = settings;
        this.settings.displayGuideExtraInfo = true;
    }

    /**
     * Skipped for the create-guide tile. The guide's light color tints the placeholder shown while
     * loading. An empty or null cover URL falls back to the settings URL. Network use follows
     * settings.imageSyncEnabled.
     */
    protected void updateGuideImage() {
        if(!isCreateMyGuide()) {
            guideCardBackground.setColor(guide.getLightColor());
    
            String guideImageUrl = guide.getImage();
            
            if(guideImageUrl == null || guideImageUrl.length() == 0) {
                guideImageUrl = settings.fallbackGuideCoverUrl;
            }
            
            ImageDownloader.Download download = new ImageDownloader.Download(guideImage, guideImageUrl);
            download.placeholderDrawable = guideCardBackground;
            // An empty local file name is used when there is no guide, since there is no model to
            // map the URL to a file.
            download.localFile = isEmpty() ? "" : guide.toLocalFile(guideImageUrl);
            // Measured sizes are 0 until the image view has been measured, so the first bind
            // before layout requests an unsized download.
            download.width = guideImage.getMeasuredWidth();
            download.height = guideImage.getMeasuredHeight();
            download.networkAllowed = settings.imageSyncEnabled;
            download.roundCornerRadius = getResources().getDimensionPixelSize(R.dimen.marginBaseHalf);
            StayApplication.mImageDownloader.download(download);
            
            guideImage.setVisibility(isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Image and container are resized to the profile's avatar size on each call and made visible
     * again, because updateTravelers hides them when it shows the strip. With no owner, an empty
     * URL and empty local file name are requested.
     */
    protected void updateUserImage(UserModel owner) {
        String userImageUrl = "";
        if(owner != null) {
            userImageUrl = owner.getImage();
        }

        if(userImage != null) {
            ViewGroup.LayoutParams lp = userImage.getLayoutParams();
            lp.height = mMetrics.userSize;
            lp.width = mMetrics.userSize;
            userImage.setLayoutParams(lp);
            ViewGroup.LayoutParams params = userImageContainer.getLayoutParams();
            params.height = mMetrics.userSize;
            params.width = mMetrics.userSize;
            userImageContainer.setLayoutParams(params);
            userImage.setVisibility(View.VISIBLE);
            userImageContainer.setVisibility(View.VISIBLE);

            ImageDownloader.Download download = new ImageDownloader.Download(userImage, userImageUrl);
            download.placeholderDrawable = getResources().getDrawable(R.drawable.travelers_circular_avtar_rectangle);
            download.width = mMetrics.userSize;
            download.height = mMetrics.userSize;
            // Network access here follows the content manager's sync flag, not
            // settings.imageSyncEnabled used for the cover.
            download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
            download.roundCornerRadius = getResources().getDimensionPixelSize(R.dimen.avatarMedium);
            download.localFile = owner != null ? owner.toLocalFile(userImageUrl) : "";
            // The second assignment replaces the one above, so this no-user placeholder is the one
            // the download uses.
            download.placeholderDrawable = getResources().getDrawable(R.drawable.placeholder_no_user_circular);
            StayApplication.mImageDownloader.download(download);
        }
    }

    /**
     * The brand name is shown if present. The full name replaces it only when the brand name is an
     * empty string, not when it is null; for example, a brand name of "" with a full name set
     * shows the full name.
     */
    protected void updateUserDetails(UserModel owner) {
        String userNameText = "";
        String userTagLineText = "";

        if(owner != null) {
            userNameText = owner.getBrandName();

            if(userNameText != null && userNameText.length() == 0) {
                userNameText = owner.getFullName();
            }

            userTagLineText = owner.getTagline();
        }

        userName.setText(userNameText);
        userName.setTextColor(guide.getDarkColor());
        userName.setVisibility(isEmpty() ? View.INVISIBLE : View.VISIBLE);
        
        // The tagline needs four things: the setting on, the profile allowing it, a guide present
        // and non-empty text. If any fails it is GONE, so it takes no space.
        boolean showTagLine = settings.showUserTagLine && mMetrics.userTagLineVisible
                && !isEmpty() && userTagLineText.length() > 0;

        userTagLine.setText(userTagLineText);
        userTagLine.setTextColor(guide.getDarkColor());
        userTagLine.setVisibility(!showTagLine ? View.GONE : View.VISIBLE);
    }

    /**
     * Lookup order: the logged-in user if they own the guide, then the owner as a friend, then the
     * first traveler listed for the guide. Null is returned if all three fail.
     */
    protected UserModel getGuideOwner() {
        // Get User Information
        UserModel owner = null;

        // If user is owner, use logged in User account
        if(guide.getOwnerID() != null && guide.getOwnerID().equals(ContentManager.getInstance().getUserID())) {
            owner = ContentManager.getInstance().getUser();
        } else {
            owner = ContentManager.getInstance().getFriendBlocking(guide.getOwnerID());
            if(owner == null) {
                List<UserModel> travelers = ContentManager.getInstance().getTravelers(guide.getID());
                if(travelers != null && travelers.size() > 0) {
                    owner = travelers.get(0);
                }
            }
        }

        return owner;
    }

    /**
     * The result is upper-cased and cached per city ID. For example, a city named "Paris" is
     * returned and stored as "PARIS". Null comes back when the city or its name is unknown.
     */
    protected String getGuideCityName(){
        String guideCityID = guide.getCityID();
        if (!mCityNameCache.containsKey(guideCityID)){
            CityModel city = ContentManager.getInstance().getCity(guide.getCityID());
            if (city != null){
                String cityName =city.getName();
                if (cityName != null) mCityNameCache.put(guideCityID, cityName.toUpperCase());
            }
        }
        return mCityNameCache.get(guideCityID);
    }

    /**
     * Three cases: the city name (or a default string) when themes are off, the upper-cased theme
     * when they are on, and hidden for an empty card. displayGuideExtraInfo false hides the label
     * in both non-empty cases.
     */
    protected void updateGuideCityLabel() {
        if (!isEmpty() && !settings.displayGuideTheme){
            String cityName = getGuideCityName();
            guideCity.setText(cityName != null ? cityName : getContext().getString(R.string.city_name));
            guideCity.setVisibility(!settings.displayGuideExtraInfo ? View.INVISIBLE : View.VISIBLE);
        }else if (!isEmpty() && settings.displayGuideTheme){
            String theme = guide.getTheme();
            if (theme != null){
                guideCity.setText(theme.toUpperCase());
            }
            // A null theme keeps whatever text the label had before, but hides it.
            guideCity.setVisibility(!settings.displayGuideExtraInfo || theme == null 
                    ? View.INVISIBLE : View.VISIBLE);
        } else {
            guideCity.setVisibility(View.INVISIBLE);
        }
    }

    protected void updateGuideTitle() {
        String guideTitleText = guide.getTitle();

        guideTitle.setVisibility(isEmpty() ? View.INVISIBLE : View.VISIBLE);
        guideTitle.setText(guideTitleText);
        guideTitle.setBackgroundColor(guide.getLighterColor());
    }

    /**
     * Visible only for a non-empty guide marked editor's choice; otherwise INVISIBLE, so the space
     * is kept.
     */
    protected void updateRibbon() {
        boolean editorsChoice = false;
        if (!isEmpty()){
            editorsChoice = guide.getEditorChoice();
        }
        if (isEmpty() || !editorsChoice){
            ribbonLayout.setVisibility(View.INVISIBLE);
        }else{
            ribbonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset to GONE first so a reused card does not keep the marker. It then shows only when the
     * guide is a favorite and the current user is not the owner or a traveler.
     */
    protected void updateFavorite() {
        favorite.setVisibility(View.GONE);

        if(!isEmpty() && ContentManager.getInstance().isFavoriteGuide(guide.getID()) && !guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID())) {
            favorite.setVisibility(View.VISIBLE);
        }        
    }

    /**
     * An empty card is disabled so it does not react to presses.
     */
    protected void updateFrame() {
        setEnabled(!isEmpty());
    }

    /**
     * For a real guide, the owner and travelers are fetched first. The other steps then run in
     * order, and the overlay, user-info colors and create-tile state are applied after the labels.
     */
    protected void updateView() {

        if(isCreateMyGuide()) {
            updateCreateGuide();
        } else {

            UserModel owner = getGuideOwner();
            List<UserModel> travelers = ContentManager.getInstance().getTravelers(guide.getID());

            updateFrame();
            updateGuideImage();

            // With more than one traveler the avatar strip replaces the single owner avatar and
            // name. For example, three travelers show the strip, while one traveler or none shows
            // the owner.
            if(travelers != null && travelers.size() > 1) {
                updateTravelers(travelers);
            } else {
                if(travelersList != null) {
                    travelersList.setVisibility(View.GONE);
                }
                updateUserImage(owner);
                updateUserDetails(owner);
            }

            updateGuideCityLabel();
            updateGuideTitle();
            updateRibbon();
            updateFavorite();
            updateOverlay();
            updateUserInfo();
            updateCreateGuide();
        }
    }

    /**
     * The strip only exists in layouts that contain it. The single-user views are hidden, and the
     * adapter is created once at the profile's avatar size and then refilled on later binds. An
     * existing adapter is assumed to be a TravelerImagesAdapter.
     */
    protected void updateTravelers(List<UserModel> travelers) {
        if(travelersList != null) {

            if(userImage != null) {
                userImage.setVisibility(View.GONE);
            }

            if(userImageContainer != null) {
                userImageContainer.setVisibility(View.GONE);
            }

            if(userName != null) {
                userName.setVisibility(View.GONE);
            }

            if(userTagLine != null) {
                userTagLine.setVisibility(View.GONE);
            }

            travelersList.setVisibility(View.VISIBLE);

            ListAdapter adapter = travelersList.getAdapter();

            if(adapter == null) {
                Point size = new Point(mMetrics.userSize, mMetrics.userSize);
                adapter = new TravelerImagesAdapter(getContext(), travelers, size, R.layout.traveler_gallery_image_small);
                travelersList.setAdapter(adapter);
            } else {
                ((TravelerImagesAdapter)adapter).set(travelers);
            }

            // Keeps the strip from taking focus away from the card.
            travelersList.setFocusable(false);
        }

    }

    /**
     * Shows the create layout and hides the image, info block and ribbon. The prompt text is
     * formatted with settings.cityName.
     */
    protected void updateCreateGuide() {

        if(createNewGuide != null && isCreateMyGuide()) {
            createNewGuide.setVisibility(View.VISIBLE);
            guideImageLayout.setVisibility(View.GONE);
            guideInfoLayout.setVisibility(View.GONE);
            ribbonLayout.setVisibility(View.GONE);

            TextView createGuideText = (TextView) createNewGuide.findViewById(R.id.create_guide_text);

            if(createGuideText != null) {
                Context context = createGuideText.getContext();
                Resources resources = context.getResources();
                createGuideText.setText(resources.getString(R.string.create_user_guide, settings.cityName));
                createGuideText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recolors the shared title background, which layoutUserInfo set as the user-info background,
     * and tints the city label with the guide's dark color at 75 percent opacity.
     */
    protected void updateUserInfo() {
        if(userInfoLayout != null) {
            guideTitleBackground.setColor(guide.getLighterColor());
            guideCity.setBackgroundColor(guide.getDarkColor75Opacity());
        }
    }

    /**
     * With overlays enabled every card is dimmed except the selected one; with them disabled the
     * overlay stays hidden.
     */
    protected void updateOverlay() {
        if(semiTransparentOverlay != null) {
            if(settings.showOverlay) {
                semiTransparentOverlay.setVisibility(mSelected ? View.GONE : View.VISIBLE);
            } else {
                semiTransparentOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs once from init. Text sizes are set before layoutTextViewHeight because it measures with
     * the title's current text size.
     */
    protected void layoutView() {
        layoutTextSize(guideTitle, mMetrics.titleFontSize);
        layoutTextViewHeight(guideTitle, mMetrics.guideTitleMaxLines);
        layoutTextSize(userName, mMetrics.userNameFontSize);
        layoutTextSize(userTagLine, mMetrics.userTagLineFontSize);
        layoutTextSize(guideCity, mMetrics.guideCityFontSize);
        
        layoutUserImage();
        layoutUserInfo();
        layoutGuideCity();
        layoutGuideTitle();
        layoutGuideImage();
        layoutGuideInfo();
    }
    
    protected void layoutGuideImage() {
        if(guideImageLayout != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) guideImageLayout.getLayoutParams();
            lp.bottomMargin = mMetrics.guideImageBottomMargin;
        }
    }
    
    /**
     * Only applies when the parent is a RelativeLayout. addRule adds to the existing rules rather
     * than replacing them.
     */
    protected void layoutGuideInfo() {
        if(guideInfoLayout != null) {
            ViewGroup.LayoutParams lp = guideInfoLayout.getLayoutParams();
            if(lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)lp;
                if(shouldMatchParentHeight()) {
                    // When matching parent height, the info block is pinned to the bottom;
                    // otherwise it sits directly under the image.
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                } else {
                    rlp.addRule(RelativeLayout.BELOW, guideImageLayout.getId());
                }
            }
        }
    }
    
    protected void layoutGuideTitle() {
        if(guideTitle != null) {
            guideTitle.setPadding(mMetrics.titleLeftPadding,
                    guideTitle.getPaddingTop(),
                    guideTitle.getPaddingRight(),
                    guideTitle.getPaddingBottom());
        }
    }

    /**
     * One padding value is used on all four sides of the user-info layout and as the left margin
     * of the inner user info.
     */
    protected void layoutUserInfo() {
        int padding = mMetrics.userInfoLayoutPadding;

        if(userInfo != null) {
           ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)userInfo.getLayoutParams();
           lp.leftMargin = padding;
        }

        if(userInfoLayout != null) {
            userInfoLayout.setPadding(padding, padding, padding, padding);
            // The same mutated drawable is later tinted by updateUserInfo, so the color follows
            // the bound guide.
            userInfoLayout.setBackgroundDrawable(guideTitleBackground);
        }
    }
    
    protected void layoutGuideCity() {
        if(guideCity != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)guideCity.getLayoutParams();
            params.leftMargin = mMetrics.guideCityLeftMargin;
        }
    }

    /**
     * The metrics come from getDimension in pixels, so the size is applied in pixels and not
     * scaled again.
     */
    protected void layoutTextSize(TextView text, float size) {
        if(text != null) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    protected void layoutUserImage() {
        if(userImage != null) {
            ViewGroup.LayoutParams params = userImage.getLayoutParams();
            params.height = mMetrics.userSize;
            params.width = mMetrics.userSize;
            userImage.setLayoutParams(params);
        }
    }

    // Fixes the view's height to fit the given number of text lines plus its padding
    protected void layoutTextViewHeight(TextView title, int lines){
        // A sample of the wanted number of lines, each "M", is laid out at the title's text size
        // in a 100-pixel-wide layout. For example, 2 lines give "M\nM", two line heights. A count
        // below 1 still gives one line.
        TextPaint paint = new TextPaint();
        paint.setTextSize(title.getTextSize());
        String sample = "M";
        
        for(int i = 1; i < lines; ++i) {
            sample = sample +"\nM";
        }
        
        @SuppressWarnings("deprecation")
        StaticLayout text = new StaticLayout(sample,paint,100,Layout.Alignment.ALIGN_NORMAL,1.0F,0.0F,false);
        // Padding is added because setHeight sets the full view height, not just the text area.
        int height = text.getHeight() + title.getPaddingTop() + title.getPaddingBottom();
        title.setHeight(height);        
    }

    /**
     * The featured tag wins over the my-guide tag; any other tag, including null, gives the normal
     * profile.
     */
    protected AdapterMetrics getMetrics(Resources res, boolean featured, boolean myGuide) {
        return featured 
                ? getFeaturedGuideMetrics(res) 
                : myGuide 
                    ? getMyGuideMetrics(res)
                    : getNormalGuideMetrics(res);
    }

    /**
     * Profile for list cards: small avatar, regular title font and base margins, with a title
     * height fixed at two lines.
     */
    protected AdapterMetrics getNormalGuideMetrics(Resources res) {
        AdapterMetrics normal = new AdapterMetrics();
        normal.userSize = res.getDimensionPixelSize(R.dimen.avatarSmall);
        normal.titleFontSize = res.getDimension(R.dimen.fontRegular);
        normal.userNameFontSize = res.getDimension(R.dimen.fontSmall);
        normal.userTagLineFontSize = res.getDimension(R.dimen.fontSmall);
        normal.guideCityFontSize = res.getDimension(R.dimen.fontSmall);
        normal.guideTitleMaxLines = 2;
        normal.userInfoLayoutPadding = res.getDimensionPixelSize(R.dimen.marginBase);
        normal.guideCityLeftMargin = res.getDimensionPixelSize(R.dimen.marginBase);
        normal.titleLeftPadding = res.getDimensionPixelSize(R.dimen.marginBase);
        normal.guideImageBottomMargin = res.getDimensionPixelSize(R.dimen.guideCardImageBottomMargin);
        return normal;
    }
    
    /**
     * Profile for featured cards: larger avatar, a feature title font and doubled margins.
     */
    protected AdapterMetrics getFeaturedGuideMetrics(Resources res) {
        AdapterMetrics feature = new AdapterMetrics();
        feature.userSize = res.getDimensionPixelSize(R.dimen.avatarMedium);
        feature.titleFontSize = res.getDimension(R.dimen.guideFeatureCardTitle);
        feature.userNameFontSize = res.getDimension(R.dimen.fontRegular);
        feature.userTagLineFontSize = res.getDimension(R.dimen.fontRegular);
        feature.guideCityFontSize = res.getDimension(R.dimen.fontRegular);
        feature.guideTitleMaxLines = 2;
        feature.userInfoLayoutPadding = res.getDimensionPixelSize(R.dimen.marginBaseDouble);
        feature.guideCityLeftMargin = res.getDimensionPixelSize(R.dimen.marginBaseDouble);
        feature.titleLeftPadding = res.getDimensionPixelSize(R.dimen.marginBaseDouble);
        feature.guideImageBottomMargin = res.getDimensionPixelSize(R.dimen.guideFeaturedCardImageBottomMargin);
        return feature;
    }
    
    /**
     * Same as the normal profile except that the user name and tagline use the regular font.
     */
    protected AdapterMetrics getMyGuideMetrics(Resources res) {
        AdapterMetrics my = getNormalGuideMetrics(res);
        my.userNameFontSize = res.getDimension(R.dimen.fontRegular);
        my.userTagLineFontSize = res.getDimension(R.dimen.fontRegular);
        return my;
    }
    
    /**
     * Sizes in pixels for one card style. userTagLineVisible stays true in every profile built
     * here, so only settings and data decide the tagline.
     */
    protected static class AdapterMetrics {
        int userSize = 0;
        float titleFontSize = 0.0f;
        float userNameFontSize = 0.0f;
        float userTagLineFontSize = 0.0f;
        float guideCityFontSize = 0.0f;
        boolean  userTagLineVisible = true;
        int guideTitleMaxLines = 2;
        int userInfoLayoutPadding = 0;
        int guideCityLeftMargin = 0;
        int titleLeftPadding = 0;
        int guideImageBottomMargin = 0;
    }
    
    /**
     * Display options shared with the cards it is passed to; the boolean flags start false unless
     * set or copied.
     */
    public static class GuideItemSettings {
        String fallbackGuideCoverUrl;
        String cityName;
        boolean imageSyncEnabled;
        boolean displayGuideExtraInfo;
        boolean displayGuideTheme;
        boolean showOverlay;
        boolean showUserTagLine;
    
        public GuideItemSettings(String fallbackGuideCoverUrl,
                boolean imageSyncEnabled,
                String cityName) {
            this.fallbackGuideCoverUrl = fallbackGuideCoverUrl;
            this.cityName = cityName;
            this.imageSyncEnabled = imageSyncEnabled;
        }
        
        /**
         * Copy constructor; a null source leaves every field at its default. The strings are
         * copied into new objects.
         */
        public GuideItemSettings(GuideItemSettings settings) {
            if (settings != null) {
                imageSyncEnabled = settings.imageSyncEnabled;
                if (settings.fallbackGuideCoverUrl != null) fallbackGuideCoverUrl = new String(settings.fallbackGuideCoverUrl);
                if (settings.cityName != null) cityName = new String(settings.cityName);
                imageSyncEnabled = settings.imageSyncEnabled;
                displayGuideExtraInfo = settings.displayGuideExtraInfo;
                displayGuideTheme = settings.displayGuideTheme;
                showOverlay = settings.showOverlay;
                showUserTagLine = settings.showUserTagLine;
            }
        }
        
        public void setDisplayGuideExtraInfo(boolean dispGuideExtraInfo) {
            displayGuideExtraInfo = dispGuideExtraInfo;
        }
        
        public void setDisplayGuideTheme(boolean dispGuideTheme) {
            displayGuideTheme = dispGuideTheme;
        }
        
        public void setShowGuideOverlay(boolean showOverlay) {
            this.showOverlay = showOverlay;
        }
        
        public void setShowUserTagLine(boolean showUserTagLine) {
            this.showUserTagLine = showUserTagLine;
        }
    }
}
