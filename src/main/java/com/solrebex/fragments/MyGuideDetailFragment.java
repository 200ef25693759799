/*
 * Shows one of the current user's guides for a city as a list, with a header (title, cover image,
 * share and map buttons), a bar of traveler avatars or a brand-user bar, up to three placeholder
 * cards and a footer with a manage button. Each refresh goes through updateView, which first works
 * out from ContentManager whether the guide is read-only and then redraws the header, the bar, the
 * empty cards and the footer from that flag. Inline editing is a small state machine held in
 * mMode: the title or image edit container replaces the view container, and the chosen image waits
 * in mImageID, mImagePath or mCapturePath until saveImage commits it. A snapshot of the user's
 * guide IDs in mUserGuidesCache, together with mSwapToNewUserGuide, lets the fragment find a newly
 * created guide in a later broadcast, or fall back to another guide when the shown one disappears.
 */
package com.solrebex.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.CustomTypefaceSpan;
import com.solrebex.DeviceUtils;
import com.solrebex.FragmentUtils;
import com.solrebex.IntentUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayDrawerHandler;
import com.solrebex.StayHandlers;
import com.solrebex.StayLocationListener;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.activities.CityActivity;
import com.solrebex.activities.EditGuideActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.adapters.StayCityCollectionPagerAdapter;
import com.solrebex.components.DrawerLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is itself the click, long-click, editor, focus, key and permission-dialog listener
 * for the views it inflates, so onClick and onLongClick tell the sources apart only by view ID.
 * The deprecation warning is suppressed for calls such as getResources().getDrawable and getColor.
 */
@SuppressWarnings("deprecation")
public class MyGuideDetailFragment extends BaseGuideDetailFragment implements
        View.OnClickListener, StayLocationListener.UserLocationListener,
        StaySingleFragmentActivity.UpableFragment, TextView.OnEditorActionListener,
        OnBackPressedListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnLongClickListener,
        PermissionUtils.PermissionUtilsDialogListener {

    /**
     * Also returned by getAddPlaceTag, so the add-place flow is tagged with this fragment's name.
     */
    public static final String TAG = "MyGuideDetailFragment";
    /**
     * Dialog IDs are passed to showDialog, which builds each dialog through onCreateDialog and
     * caches it by ID in mDialogs.
     */
    private static final int SELECT_IMAGES_DIALOG = 101;
    private static final int REMOVE_TRAVELLERS_FROM_USER_GUIDE_DIALOG = 102;
    /**
     * Starts as false, so edit controls can react before the first updateView. After that,
     * updateView sets it on every refresh, and most visibility and click decisions depend on it.
     */
    private boolean mGuideIsReadOnly = false;

    /**
     * Holds the IDs of the user's guides in this city, taken in onCreateView and again just before
     * a new guide is created. A guide missing from the set is treated as the new one, and the set
     * is also the pool of fallbacks when the shown guide is not found.
     */
    private final Set<String> mUserGuidesCache = new HashSet<String>();
    /**
     * Set only when a new guide is requested from the edit screen. The next USER_CHANGED broadcast
     * that overrideOnReceive sees consumes it and resets it.
     */
    private boolean mSwapToNewUserGuide = false;

    /**
     * Cached dialogs, keyed by dialog ID. The remove-traveler dialog is never stored, because its
     * click listener captures the ID of the traveler who was long-pressed.
     */
    SparseArray<Dialog> mDialogs = new SparseArray<Dialog>();

    /**
     * The mode values are the view IDs of the three header containers, so changeMode can look up
     * the old and new container straight from mMode and the new mode.
     */
    private static final int MODE_VIEW = R.id.guideheader_view;
    private static final int MODE_EDIT_TITLE = R.id.guideheader_edit_title;
    private static final int MODE_EDIT_IMAGE = R.id.guideheader_edit_image;
    private int mMode = MODE_VIEW;
    /**
     * Index into mCityImageIDs for shuffling. It is reset to 0 when image edit mode is entered,
     * and shuffleImage advances it before use, so the first shuffle shows index 1 (or index 0
     * again when the list has one entry).
     */
    private int mCurrentImagePosition;

    /**
     * Image IDs of the city, read in onCreateView. It stays empty when the city is not cached, and
     * then shuffling does nothing.
     */
    private List<String> mCityImageIDs = new ArrayList<String>();
    /**
     * Camera target path, set when the capture intent starts and cleared once the result arrives
     * or a city image is chosen.
     */
    private String mCapturePath = null;
    /**
     * Local path of the resized picked or captured image; at most one of this and mImageID is set
     * after a pick or shuffle, and saveImage sends whichever is non-null.
     */
    private String mImagePath = null;
    /**
     * ID of a city image chosen by shuffling. It is cleared when a local image arrives and when
     * image edit mode is entered.
     */
    private String mImageID = null;

    /**
     * Wraps the guide and city IDs in the arguments bundle built by the base class, which reads
     * them back into mGuideID and mCityID.
     */
    public static MyGuideDetailFragment newInstance(String guideId, String cityId) {
        MyGuideDetailFragment fragment = new MyGuideDetailFragment();
        fragment.setArguments(getArgs(guideId, cityId, false));
        return fragment;
    }

    /**
     * The three cards go in as list footers in a fixed order, and updateEmptyCards later shows a
     * number of them that depends on how many places the guide has.
     */
    protected void addEmptyCards(LayoutInflater inflater, ListView listView) {
        addEmptyCard(inflater, listView, R.id.EMPTY_CARD_1_ID);
        addEmptyCard(inflater, listView, R.id.EMPTY_CARD_2_ID);
        addEmptyCard(inflater, listView, R.id.EMPTY_CARD_3_ID);
    }

    /**
     * The card gets a known ID so that updateEmptyCard can find it again. It is added as a footer
     * with isSelectable false, so tapping it does not select a list item.
     */
    private void addEmptyCard(LayoutInflater inflater, ListView listView, final int emptyCardID){

        View child = inflater.inflate(R.layout.my_guide_empty_card_content, listView, false);
        if (child != null) {
            child.setId(emptyCardID);
            listView.addFooterView(child, null, false);
        }
    }

    /**
     * The fewer places the guide has, the more cards show: 0 places shows all three, 1 shows cards
     * 1 and 2, 2 shows card 1 only, and 3 or more shows none. When no guide is cached, the count
     * stays 0 and the guide counts as editable.
     */
    protected void updateEmptyCards()
    {
        boolean isGuideEditable = true;
        GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);
        int amoutOfItems = 0;

        if (guide!=null) {
            amoutOfItems = guide.getPlaceIDs().size();
        }

        // The read-only flag only hides cards when a guide exists; with no guide, the cards keep
        // their count-based visibility.
        if (guide != null && mGuideIsReadOnly) isGuideEditable = false;

        updateEmptyCard(R.id.EMPTY_CARD_1_ID, isGuideEditable && amoutOfItems <= 2);
        updateEmptyCard(R.id.EMPTY_CARD_2_ID, isGuideEditable && amoutOfItems <= 1 );
        updateEmptyCard(R.id.EMPTY_CARD_3_ID, isGuideEditable && amoutOfItems <= 0 );
    }

    /**
     * The tablet and phone branches differ only when mGuideID is null. For example, with no guide
     * selected and defaultVisible true, the tablet shows the card but the phone hides it; with a
     * guide ID, both show it exactly when defaultVisible is true.
     */
    private void updateEmptyCard(int emptyCardViewID, boolean defaultVisible){
        ListView listView = getListView();
        if (listView != null) {
            View emptyCardView = listView.findViewById(emptyCardViewID);
            if (emptyCardView != null) {
                View emptyCard = emptyCardView.findViewById(R.id.empty_card);
                if (emptyCard != null) {
                    if (DeviceUtils.isTablet(getActivity()))
                        emptyCard.setVisibility((mGuideID == null || !defaultVisible) && mGuideID != null ? View.GONE : View.VISIBLE);
                    else
                        emptyCard.setVisibility(
                                !(mGuideID == null || !defaultVisible)
                                        ? View.VISIBLE
                                        : View.GONE);
                }
            }
        }
    }

    /**
     * The footer layout is passed in by the caller. Its manage view sends clicks to onClick, which
     * opens the edit screen only for editable guides.
     */
    protected void addManageGuideFooter(LayoutInflater inflater, ListView listView, int guideFooter) {
        View child = inflater.inflate(guideFooter, listView, false);

        View manage = child.findViewById(R.id.manage);
        if (manage != null) {
            manage.setOnClickListener(this);
        }
        listView.addFooterView(child, null, false);
    }

    /**
     * The footer is tinted with the guide's light colour. The manage button shows only when a
     * guide is cached and the current user may edit it.
     */
    protected void updateManageGuideFooter() {
        ListView listView = getListView();
        if (listView != null) {

            GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);

            View guideFooter = listView.findViewById(R.id.refresh_footer);
            if (guide != null && guideFooter != null) {
                guideFooter.setBackgroundColor(guide.getLightColor());
            }

            View manage = listView.findViewById(R.id.manage);
            if (manage != null) {
                boolean profileEditable = guide != null && !mGuideIsReadOnly;
                manage.setVisibility(profileEditable ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The share button starts invisible until updateGuideHeader knows whether the guide is public.
     * The title input gets editor, focus and key listeners, so Done or Enter saves, focus shows
     * the keyboard and Back leaves edit mode.
     */
    protected void addGuideHeader(LayoutInflater inflater, ListView listView) {
        View child = inflater.inflate(R.layout.my_guide_detail_header, listView, false);
        if (child != null) {
            View share = child.findViewById(R.id.guideheader_share);
            if (share != null) {
                share.setOnClickListener(this);
                share.setVisibility(View.INVISIBLE);
            }

            View map = child.findViewById(R.id.guide_map);
            if (map != null) {
                Button b = (Button) map;
                b.setText(getActivity().getString(R.string.ic_tab_map));
                b.setOnClickListener(this);
            }
            EditText guideTitleEdit = (EditText) child
                    .findViewById(R.id.guideheader_edit_title_input);
            if (guideTitleEdit != null) {
                guideTitleEdit.setOnEditorActionListener(this);
                guideTitleEdit.setOnFocusChangeListener(this);
                guideTitleEdit.setOnKeyListener(this);
            }
            View shuffleButton = child
                    .findViewById(R.id.guideheader_edit_image_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }
            View uploadButton = child
                    .findViewById(R.id.guideheader_edit_image_upload);
            if (uploadButton != null) {
                uploadButton.setOnClickListener(this);
            }
            View doneButton = child.findViewById(R.id.guideheader_edit_image_done);
            if (doneButton != null) {
                doneButton.setOnClickListener(this);
            }
            listView.addHeaderView(child);
        }
    }

    /**
     * Rebuilds the header from cached data each time it is called, so it can be repeated after
     * every fetch.
     */
    protected void updateGuideHeader() {

        ListView listView = getListView();
        if (listView != null) {

            GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);
            UserModel user = ContentManager.getInstance().getUser();

            CityModel city = ContentManager.getInstance().getCity(mCityID);

            // Fallback order: the guide's image if it is non-empty, else the city image, else an
            // empty string. For example, a new guide with no image shows the city photo. The local
            // file name on the next line follows the same choice.
            String imageUrl = guide != null && guide.getImage().length() > 0 ? guide.getImage() : city != null ? city.getImage() : "";
            String localFileName = guide != null && guide.getImage().length() > 0 ? guide.toLocalFile(guide.getImage()) : city != null ? city.toLocalFile(city.getImage()) : "";
            // A guide that is not cached yet gets a default name built from the city and the user.
            String title = guide != null ? guide.getTitle() : Utils
                    .defaultGuideName(city, user);
            TextView t = (TextView) listView.findViewById(R.id.guideheader_title);
            if (t != null) {

                // The title font is loaded from assets on each header update and applied as a
                // span.
                Typeface font = Typeface.createFromAsset(getResources().getAssets(),
                        "fonts/ProximaNova-Sbold.ttf");

                SpannableStringBuilder sb = new SpannableStringBuilder(title);
                // The length is recorded before the icon is appended, so the title font span
                // covers only the title characters and the icon keeps its own icon font span.
                int pos = sb.length();

                // editable guides get an edit icon appended to the title
                if (!mGuideIsReadOnly) {
                    Typeface icomnoon = Typeface.createFromAsset(getResources().getAssets(),
                            "fonts/icomoon.ttf");

                    sb.append(" ");
                    int start = sb.length();
                    sb.append(getString(R.string.ic_action_edit));
                    int end = sb.length();
                    sb.setSpan(new CustomTypefaceSpan("", icomnoon), start, end,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                sb.setSpan(new CustomTypefaceSpan("", font), 0, pos,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                t.setText(sb);
                t.setOnClickListener(this);
            }
            ImageView i = (ImageView) listView.findViewById(R.id.guideheader_image);
            if (i != null) {
                // The placeholder is passed only when the view has no drawable yet; otherwise -1
                // is passed, so a repeat update does not swap the current picture for the
                // placeholder.
                int errorDrawableResId = -1;
                Drawable d = i.getDrawable();
                if (d == null) {
                    errorDrawableResId = R.drawable.placeholder_cityimage;
                }
                int width = Utils.displayWidth(getActivity());
                int height = -1;
                StayApplication.mImageDownloader.download(imageUrl, i, false,
                        errorDrawableResId, 0, localFileName,
                        width, height, true, false);
                i.setOnClickListener(this);
            }
            // Sharing is offered only for public guides; the view is GONE otherwise.
            Button share = (Button) listView.findViewById(R.id.guideheader_share);
            if (share != null) {
                share.setText(getActivity().getString(R.string.ic_action_share));
                share.setVisibility(guide != null && guide.getIsPublic() ? View.VISIBLE
                        : View.GONE);
            }

            // The map button is looked up on the fragment view rather than the list. It shows only
            // for guides the current user neither owns nor travels on, and it is hidden when no
            // guide is cached.
            View map = findViewById(R.id.guide_map);
            if (map != null) {
                map.setVisibility(guide != null ? (guide.isOwnerOrTraveler(ContentManager.getInstance()
                        .getUserID()) ? View.GONE : View.VISIBLE) : View.GONE);
            }
        }
    }

    /**
     * Inflates one avatar and inserts it at index 0 of the layout, so avatars appear in the
     * reverse of the order of the calls. Long-press removal is wired only for non-owners in
     * editable guides; the view ID is stored as the tag that onLongClick reads.
     */
    private void prependTravelerToLayout(LinearLayout layout, int gallerilayoutviewResId,
                                         String imageUrl, String localFileName, String msg, final String id,
                                         boolean first,boolean displayName, int avatarBackgroundResId, boolean isOwner) {
        if (layout != null) {
            View v = getActivity().getLayoutInflater().inflate(gallerilayoutviewResId, layout,
                    false);
            if (v != null) {
                ImageView i = (ImageView) v.findViewById(R.id.travelers_image);
                if (i != null) {

                    if (!isOwner && !mGuideIsReadOnly) {
                        i.setTag(id);
                        i.setOnLongClickListener(this);
                    }

                    // The avatar is loaded through a download request: a layered placeholder, a
                    // corner radius of the medium avatar size and a local cache file.
                    ImageDownloader.Download download = new ImageDownloader.Download(i, imageUrl);
                    download.placeholderDrawable = (LayerDrawable) getResources().getDrawable(avatarBackgroundResId);

                    download.width = i.getMeasuredWidth();
                    download.height = i.getMeasuredHeight();

                    // Whether the download may use the network follows the content manager's sync
                    // setting, which is queried with no city.
                    download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null,
                            false);
                    download.roundCornerRadius = getResources().getDimensionPixelSize(R.dimen.avatarMedium);
                    download.localFile = localFileName;

                    StayApplication.mImageDownloader.download(download);

                    // Only the current user's own avatar is clickable, and only on phones; the
                    // click opens the traveler handler in onClick.
                    if (ContentManager.getInstance().getUser() != null && !DeviceUtils.isTablet(getActivity()) && ContentManager.getInstance().getUser().getID().equals(id)) {
                        i.setOnClickListener(this);
                    }

                    // The avatar marked first has its container margins cleared, so the row starts
                    // flush with no leading gap.
                    if (first) {
                        View container = v
                                .findViewById(R.id.travelers_image_container);
                        if (container != null) {
                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container
                                    .getLayoutParams();
                            lp.setMargins(0, 0, 0, 0);
                            container.requestLayout();
                        }
                    }
                    TextView n = (TextView) v.findViewById(R.id.name);
                    if (n != null) {
                        // The name label appears only when the caller asks for it and the text is
                        // non-empty; otherwise it is removed from layout.
                        if (displayName && msg.length() > 0) {
                            n.setVisibility(View.VISIBLE);
                            n.setText(msg);
                        }
                        else {
                            n.setVisibility(View.GONE);
                        }
                    }
                    layout.addView(v, 0);
                }
            }
        }
    }

    /**
     * The brand-user bar and the traveler bar are mutually exclusive: the one not used is hidden
     * and the other is refreshed.
     */
    protected void updateGuideOwnerOrTravellerBarHeader(boolean setAsBrandUser) {

        ListView listView = getListView();
        if (listView != null) {
            if (setAsBrandUser) {
                View guideOwnerBar = listView.findViewById(R.id.guideheader_travelerbar);
                if (guideOwnerBar != null)
                    guideOwnerBar.setVisibility(View.GONE);
                updateBrandUserBar(listView, mGuideID);
            }
            else {
                View brandUserBar = listView.findViewById(R.id.guide_detail_header_brand_user_bar_id);
                if (brandUserBar != null)
                    brandUserBar.setVisibility(View.GONE);
                updateTravelerBarHeader(listView);
            }
        }
    }

    /**
     * Rebuilds the avatar row from scratch on each call: every child except the add-traveler
     * button is removed, then the avatars are prepended again.
     */
    protected void updateTravelerBarHeader(final ListView listView) {
        if (listView != null) {
            GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);
            UserModel user = ContentManager.getInstance().getUser();
            String userImage = user != null ? user.getImage() : "";
            String userLocalFileName = user != null ? user.toLocalFile(user
                    .getImage()) : "";
            String userFirstName = user != null ? user.getFirstName() : "";

            List<UserModel> travelers = ContentManager.getInstance().getTravelers(mGuideID);

            LinearLayout gallerylayout = (LinearLayout) listView
                    .findViewById(R.id.guideheader_gallerylayout);
            if (gallerylayout != null) {
                // Children are collected first and removed afterwards, because removing while
                // iterating by index would shift the remaining children and skip some of them.
                List<View> garbage = new ArrayList<View>();
                for (int i = 0; i < gallerylayout.getChildCount(); ++i) {
                    View v = gallerylayout.getChildAt(i);
                    if (v != null) {
                        switch (v.getId()) {
                            case R.id.guideheader_addtraveler:
                                break;
                            default:
                                garbage.add(v);
                                break;
                        }
                    }
                }
                for (View v : garbage) {
                    gallerylayout.removeView(v);
                }
                // With no travelers, a single grey avatar for the current user is shown, without a
                // name. If there is no user, its ID is an empty string, and the remove dialog
                // ignores blank IDs.
                if (travelers.isEmpty()) {
                    prependTravelerToLayout(gallerylayout,
                            R.layout.travelergalleryimage, userImage, userLocalFileName,
                            userFirstName, user != null ? user.getID() : "", true, false,
                            R.drawable.travelers_circular_grey_avtar_rectangle, false);
                }
                else {
                    // The list is reversed because each avatar is prepended. For example,
                    // travelers A, B, C become C, B, A; prepending C, then B, then A gives A, B, C
                    // ahead of the add button, and A (the last call, i + 1 == size) is the one
                    // marked first.
                    Collections.reverse(travelers);
                    for (int i = 0; i < travelers.size(); ++i) {
                        UserModel traveler = travelers.get(i);
                        final String id = traveler.getID();

                        prependTravelerToLayout(gallerylayout,
                                R.layout.travelergalleryimage, traveler.getImage(),
                                traveler.toLocalFile(traveler
                                        .getImage()), traveler
                                        .getFirstName(), id, i + 1 == travelers
                                        .size(), traveler.getImageID().length() == 1,
                                R.drawable.travelers_circular_avtar_rectangle,
                                guide != null ? guide.isOwner(id) : false);
                    }
                }
            }
            View addtraveler = listView.findViewById(R.id.guideheader_addtraveler);
            if (addtraveler != null) {
                // Inviting is offered only for a cached guide that the user may edit.
                addtraveler.setVisibility(!mGuideIsReadOnly && guide != null ? View.VISIBLE : View.GONE);
            }

            TextView invitePlus = (TextView) findViewById(R.id.invite_plus);
            if (invitePlus != null)
                invitePlus.setTextColor(getResources().getColor(R.color.blue));

            View secretToggleLayout = listView.findViewById(R.id.secret_toggle_layout);
            if (secretToggleLayout != null) {
                // The secret toggle shows only for the owner or a traveler of a cached guide.
                secretToggleLayout.setVisibility(guide != null ? (guide.isOwnerOrTraveler(ContentManager
                        .getInstance().getUserID()) ? View.VISIBLE : View.GONE) : View.GONE);

                if (guide != null) {
                    SwitchCompat guidePrivacySwitch = (SwitchCompat) secretToggleLayout.findViewById(R.id.guide_privacy_switch);
                    if (guidePrivacySwitch != null) {
                        // Checked means secret, that is, not public. The new listener is attached
                        // after setChecked, so setting the starting state does not trigger an
                        // update from this listener.
                        guidePrivacySwitch.setChecked(!guide.getIsPublic());
                        guidePrivacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                TextView secretText = (TextView) listView.findViewById(R.id.secret_text);
                                if (secretText != null) {
                                    // A checked switch turns the label blue, and an unchecked one
                                    // dims it to 30 percent black.
                                    secretText.setTextColor(getResources().getColor(isChecked ? R.color.blue : R.color.black30opacity));
                                    GuideModel gm = ContentManager.getInstance().getAnyGuide(mGuideID);
                                    if (gm != null) {
                                        // Sends the guide's current title, description and dates
                                        // back unchanged with the new flag. The same argument
                                        // position receives !guide.getIsPublic() elsewhere in this
                                        // class, so isChecked true here marks the guide as secret.
                                        ContentManager.getInstance().updateUserGuide(mCityID,
                                                mGuideID, gm.getTitle(), gm
                                                        .getDescription(), isChecked,
                                                gm.getStartAt(), gm.getEndAt(),
                                                null, null);
                                    }
                                }
                            }
                        });

                        TextView secretText = (TextView) listView.findViewById(R.id.secret_text);
                        if (secretText != null) {
                            // Sets the starting label colour to match the switch: blue when the
                            // guide is not public.
                            secretText.setTextColor(getResources().getColor(guide.getIsPublic() ? R.color.black30opacity : R.color.blue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the traveler bar as the second list header; only the add-traveler button gets a click
     * listener here, and avatars are wired later in prependTravelerToLayout.
     */
    protected void addTravelerBarHeader(LayoutInflater inflater, ListView listView) {
        View child = inflater.inflate(R.layout.my_guide_detail_travelerbar, listView,
                false);
        if (child != null) {
            View addtraveler = child.findViewById(R.id.guideheader_addtraveler);
            if (addtraveler != null) {
                addtraveler.setOnClickListener(this);
            }

            listView.addHeaderView(child);
        }
    }

    @Override
    protected void updateContent(boolean userTriggered) {
        if (mGuideID != null)
            ContentManager.getInstance().fetchGuideDetails(mCityID, mGuideID, false, userTriggered);
    }

    @Override
    protected void updateView() {
        super.updateView();

        View v = getView();
        if (v != null) {
            GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);

            // Pull-to-refresh is enabled only when a guide is cached.
            enableDragToRefresh(guide != null);

            // A guide is read-only when it is not cached, when there is no user, or when the user
            // is neither its owner nor a traveler.
            mGuideIsReadOnly = guide == null || !ContentManager.getInstance().hasUser() ||
                    !guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID());

            if (mGuideIsReadOnly) {
                // Read-only guides get the toolbar actions from the base class; editable ones get
                // the map action button that routes to onClick.
                updateToolbarActionViews(false);
            } else {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                ToolbarUtils.setActionButton(toolbar, R.id.action_map,
                        this, false);
                showToolTipGuideContinueMethod();
            }

            updateEmptyLayout(guide == null);
            updateGuideHeader();

            // The brand-user bar replaces the traveler bar only under the conditions checked in
            // displayAsBrandUserGuide.
            updateGuideOwnerOrTravellerBarHeader(displayAsBrandUserGuide(guide));

            updateEmptyCards();
            updateManageGuideFooter();
        }
    }

    /**
     * Returns true only for a read-only guide with a non-null traveler list of at most one entry
     * whose owner, fetched with a blocking lookup, is a brand user.
     */
    private boolean displayAsBrandUserGuide(GuideModel guide) {
        if (mGuideIsReadOnly
                && guide != null
                && guide.getTravelerIDs() != null
                && guide.getTravelerIDs().size() <= 1) {
            String ownerID = guide.getOwnerID();
            UserModel userFriend = ContentManager.getInstance().getFriendBlocking(ownerID);
            if (userFriend != null && userFriend.isBrandUser())
                return true;
        }
        return false;
    }

    /**
     * Builds the list decorations once per view: the guide header, the traveler bar, the three
     * empty cards and then the manage footer, which is the order they appear in the list. It also
     * snapshots the user's guide IDs for this city.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }

        if (getParentFragment() == null) { // not embedded in a parent fragment
            // The returned city is not used here.
            ContentManager.getInstance().getCity(mCityID);

            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(), null, toolbar,
                    !DeviceUtils.isTablet(getActivity()), true);

        } else { // hide the own toolbar when embedded in a parent fragment
            View toolbarRootView = v.findViewById(R.id.toolbar);
            if (toolbarRootView != null) {
                toolbarRootView.setVisibility(View.GONE);
            }
        }

        // The list is registered for context menus so that long-pressing a place offers removal in
        // onCreateContextMenu.
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        if (listView != null) {
            registerForContextMenu(listView);
            addGuideHeader(inflater, listView);
            addTravelerBarHeader(inflater, listView);
            addEmptyCards(inflater, listView);
            addManageGuideFooter(inflater, listView, R.layout.refresh_footer_myguides);

            CityModel city = ContentManager.getInstance().getCity(mCityID);
            UserModel user = ContentManager.getInstance().getUser();
            if (user != null && city != null) {
                // The snapshot is refilled only when both user and city are cached; otherwise the
                // set keeps whatever it held before.
                mUserGuidesCache.clear();
                for (GuideModel guide : ContentManager.getInstance().getPartialUserGuidesForCity(
                        mCityID)) {
                    mUserGuidesCache.add(guide.getID());
                }
            }
        }

        CityModel city = ContentManager.getInstance().getCity(mCityID);
        if (city!=null){
            mCityImageIDs = city.getImageIDs();
        }

        // Once the user is logged in, any pending suggested brand venue and the sign-up-with-venue
        // flag are cleared so they are used only once.
        if (ContentManager.getInstance().isLoggedIn() && (ContentManager.getInstance().hasSuggestedBrandVenue()
                || ContentManager.getInstance().hasSignUpWithSuggestedVenue())) {
            ContentManager.getInstance().setSignUpWithSuggestedVenue(false);
            ContentManager.getInstance().setSuggestedBrandVenue(null, null);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ContentManager.getInstance().fetchCityDetails(mCityID);

        GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);
        if (mGuideID == null || guide != null) {
            updateView();
        }

        showToolTipGuideContinueMethod();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case IntentUtils.REQUEST_SELECT_IMAGE:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String originalImagePath = Utils.getPath(getActivity(), intent.getData());
                    // Picked images are resized to a 1280 by 720 bound and saved, and the new
                    // file's path becomes the pending image.
                    mImagePath = Utils.resizeAndSaveImage(originalImagePath, 1280, 720);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    mImagePath = null;
                } else {
                    mImagePath = null;
                }
                break;
            case IntentUtils.REQUEST_CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK && mCapturePath != null) {
                    // The capture path is resized the same way and then dropped, since only the
                    // resized copy is kept.
                    mImagePath = Utils.resizeAndSaveImage(mCapturePath, 1280, 720);
                    mCapturePath = null;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // The temporary capture file is deleted, and the path is dropped in every
                    // non-OK case.
                    Utils.asyncDelete(mCapturePath);
                    mImagePath = null;
                    mCapturePath = null;
                } else {
                    mImagePath = null;
                    mCapturePath = null;
                }
                break;
            // Results from the edit screen that onEditClicked starts.
            case EditGuideActivity.EDIT_GUIDE_ACTIVITY_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                    case EditGuideActivity.RESULT_GUIDE_SWITCHED:
                        // A switched or saved guide's ID is adopted when the result carries one,
                        // and the parent city fragment is told, so both stay on the same guide
                        // before the refetch.
                        String guideId = intent != null ? intent.getStringExtra("com.solrebex.guide_id") : null;
                        if (guideId != null) {
                            mGuideID = guideId;
                            if (getParentFragment() instanceof CityBaseFragment)
                                ((CityBaseFragment) getParentFragment()).updateMyGuideID(mGuideID);
                        }
                        updateContent(false);
                        break;
                    case EditGuideActivity.RESULT_GUIDE_DELETED:
                    case EditGuideActivity.RESULT_GUIDE_LEFT:
                        // On tablets the screen stays open and falls back to the city's selected
                        // guide, unless that is the guide just deleted or left, in which case no
                        // guide is shown. On phones the screen is closed.
                        if (DeviceUtils.isTablet(this.getContext())) {
                            String guideID  = intent != null ? intent.getStringExtra("com.solrebex.guide_id") : null;
                            mGuideID = ContentManager.getInstance().getSelectedGuideIDForCity(mCityID);
                            if (guideID != null) {
                                if(mGuideID!= null && mGuideID.equals(guideID.toString().trim()))
                                    mGuideID = null;
                            }
                            updateView();
                        } else {
                            if(getActivity() != null)
                                getActivity().onBackPressed();
                        }
                        break;
                    // The snapshot is retaken right before creating the guide, so the new guide's
                    // ID is the only one missing from it when overrideOnReceive next sees the
                    // list. Nothing happens if user or city is not cached.
                    case EditGuideActivity.RESULT_GUIDE_CREATE_NEW:
                        CityModel city = ContentManager.getInstance().getCity(mCityID);
                        UserModel user = ContentManager.getInstance().getUser();
                        if (user != null && city != null) {
                            mUserGuidesCache.clear();
                            for (GuideModel curGuide : ContentManager.getInstance().getPartialUserGuidesForCity(
                                    mCityID)) {
                                mUserGuidesCache.add(curGuide.getID());
                            }
                            mSwapToNewUserGuide = true;
                            ContentManager.getInstance().createUserGuide(mCityID, Utils.defaultGuideName(city, user), null, false);
                        }
                        break;
                }
                break;
        }
        // A local image takes priority: mImageID is cleared so saveImage sends the file path, and
        // the bitmap is decoded, rotated and scaled to the preview's measured size.
        if (mImagePath != null) {
            mImageID = null;
            ImageView v = (ImageView) findViewById(R.id.guideheader_edit_image_image);
            if (v != null) {
                Bitmap b = Utils.decodeRotateAndScaleBitmapFile(mImagePath, v.getMeasuredWidth(), v.getMeasuredHeight());
                v.setImageBitmap(b);
            }
        }
    }

    @Override
    protected boolean overrideOnReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.solrebex.content.USER_CHANGED".equals(action) && mSwapToNewUserGuide) {
            String newGuideId = null;
            for (GuideModel guide : ContentManager.getInstance().getPartialUserGuidesForCity(
                    mCityID)) {
                String guideId = guide.getID();
                if (!mUserGuidesCache.contains(guideId)) {
                    newGuideId = guideId;
                    break;
                }
            }
            mSwapToNewUserGuide = false;
            // The inherited fetching flag is reset together with the swap flag.
            mFetchingUser = false;
            mGuideID = newGuideId;
            if (getParentFragment() instanceof CityBaseFragment)
                ((CityBaseFragment) getParentFragment()).updateMyGuideID(mGuideID);
            updateContent(false);
            return true;
        }
        return super.overrideOnReceive(context, intent);
    }

    @Override
    protected void handleGuideNotFound(Intent intent) {
        super.handleGuideNotFound(intent);

        String removedGuideId = Utils.getStringExtra(intent,
                "com.solrebex.content.ID", null);
        // the displayed guide was not found; fall back to another cached user guide
        if (removedGuideId != null && removedGuideId.equals(mGuideID)) {
            mGuideID = null;
            for (String id : mUserGuidesCache) {
                if (!removedGuideId.equals(id)) {
                    mGuideID = id;
                    break;
                }
            }
            if (mGuideID != null && getParentFragment() instanceof CityBaseFragment)
                ((CityBaseFragment) getParentFragment()).updateMyGuideID(mGuideID);
            updateView();
        }
    }

    @Override
    public void onDestroyView() {
        Tracker.flush();
        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (!mGuideIsReadOnly && v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info != null && info.targetView != null && info.targetView.getId() != R.id.guideheader_travelerbar) {

                TrackingData data = new TrackingData("LongPress");
                data.setView("MyGuideView");
                data.setCityID(mCityID);
                data.setGuideID(mGuideID);
                data.setTarget("Place");
                Tracker.track(data);

                getActivity().getMenuInflater().inflate(R.menu.user_guides_menu,
                        menu);
                menu.setHeaderTitle(getString(R.string.remove_place));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case R.id.remove_item:
                if (info != null) {
                    PlaceModel place = (PlaceModel) getListView().getItemAtPosition(
                            info.position);
                    if (place != null) {
                        TrackingData data = new TrackingData("DeletePlace");
                        data.setView("MyGuideView");
                        data.setCityID(mCityID);
                        Tracker.track(data);
                        ContentManager.getInstance().removePlaceFromUserGuide(mCityID,
                                mGuideID, place);
                    }
                }
                return true;
            case R.id.cancel_item:
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {

        View drawerLayout = getActivity().findViewById(R.id.drawer_layout);

        switch (v.getId()) {
            case R.id.guide_map:
            case R.id.action_map:
                onGuideMapClicked();
                break;
            case R.id.action_favorited:
            case R.id.guideheader_favorite:
                onFavoriteButtonClicked();
                break;
            case R.id.guideheader_share:
                StayHandlers.shareGuide(getActivity(), mCityID, mGuideID);
                break;
            case R.id.guideheader_title:
                // Title and image editing need both an editable guide and a logged-in user; taps
                // are ignored otherwise.
                if (!mGuideIsReadOnly && ContentManager.getInstance().isLoggedIn()) {
                    enterTitleEditMode();
                }
                break;
            case R.id.guideheader_image:
                if (!mGuideIsReadOnly && ContentManager.getInstance().isLoggedIn()) {
                    enterImageEditMode();
                }
                break;
            case R.id.guideheader_edit_image_upload:
                uploadImage();
                break;
            case R.id.guideheader_edit_image_shuffle:
                shuffleImage();
                break;
            case R.id.guideheader_edit_image_done:
                saveImage();
                break;
            case R.id.list_item_venue_add:
                onAddPlaceClicked(v);
                break;
            case R.id.guideheader_addtraveler:
                // Invites need sync enabled for this city; offline, a short toast explains why
                // nothing happens.
                if (ContentManager.getInstance().isSyncEnabled(mCityID, false)) {
                    TrackingData data = new TrackingData("InviteToGuidePressed");
                    data.setView("MyGuideView");
                    data.setCityID(mCityID);
                    data.setGuideID(mGuideID);
                    data.setGuideType("MyGuide");
                    Tracker.track(data);
                    if (drawerLayout != null && drawerLayout instanceof DrawerLayout) {
                        StayDrawerHandler.onInviteStayUserClicked(getParentFragment(), mCityID, mGuideID);
                    } else
                        StayHandlers.onInviteStayUserClicked(getActivity(), mCityID, mGuideID);
                } else {
                    Utils.showToastIfRunning(getActivity(),
                            getString(R.string.go_online_to_invite_friends),
                            Toast.LENGTH_SHORT);
                }
                break;
            case R.id.manage:
                if (!mGuideIsReadOnly)
                    onEditClicked();
                break;
            case R.id.travelers_image:
                StayHandlers.onTravelersAvatarClicked(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * With storage permission, devices with a camera get the camera-or-gallery dialog and others
     * go straight to the gallery. Without it, the permission is requested, and the second argument
     * is true only if storage permission has not been asked for before.
     */
    protected void uploadImage() {
        if (PermissionUtils.hasStorageReadPermission(getActivity())) {
            if (getActivity().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA)) {
                showDialog(SELECT_IMAGES_DIALOG, null);
            } else {
                IntentUtils.selectImage(this);
            }
        } else {
            PermissionUtils permissionUtils = new PermissionUtils();
            permissionUtils.setOnPermissionUtilsDialogListener(this);
            PermissionUtils.loadStorageReadPermissionIfNeeded(getActivity(), !ContentManager.getInstance().getPermissionStorageAsked());
        }

    }

    /**
     * Cycles through the city's images and wraps at the end: with 3 images the position goes 0 to
     * 1 to 2 to 0. The choice is recorded only when both the image model and the preview view
     * exist, and choosing one clears any pending local file.
     */
    private void shuffleImage() {
        if (mCityImageIDs.size() > 0 ) {

            if (mCurrentImagePosition < mCityImageIDs.size()-1)
                mCurrentImagePosition +=1;
            else
                mCurrentImagePosition = 0;

            String imageId = mCityImageIDs.get(mCurrentImagePosition);

            ImageModel imageModel = ContentManager.getInstance().getImageBlocking(mCityID, imageId);
            if (imageModel != null){
                ImageView image = (ImageView)findViewById(R.id.guideheader_edit_image_image);
                if (image != null) {
                    StayApplication.mImageDownloader.download(imageModel.getImage(), image, true,
                            R.drawable.placeholder_cityimage, 0, imageModel.getImageLocalPath(),
                            Utils.displayWidth(getActivity()), -1, true, false);
                    mImageID = imageId;
                    mImagePath = null;
                    mCapturePath = null;
                }
            }
        }
    }

    /**
     * Commits the pending image if there is one and always returns to view mode, so Done with
     * nothing chosen just closes the editor. The header copies the preview's drawable instead of
     * downloading again. CustomImage is tracked as false for a city image and true for a local
     * file.
     */
    private void saveImage() {
        if (mImageID != null || mImagePath != null) {
            CityModel city = ContentManager.getInstance().getCity(mCityID);
            GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);

            // The privacy argument is passed as !guide.getIsPublic(), the same meaning the secret
            // switch sends, so changing the image does not change the guide's privacy.
            ContentManager.getInstance().updateUserGuide(city.getID(), guide.getID(), null, null, !guide.getIsPublic(), null, null, mImageID, mImagePath);

            TrackingData data = new TrackingData("UpdateGuide");
            data.setView("InlineGuideEditView");
            data.setCityID(city.getID());
            data.setGuideID(guide.getID());
            data.put("UpdateImage", "true");

            ImageView oldImage = (ImageView)findViewById(R.id.guideheader_image);

            if (mImageID != null) data.put("CustomImage", "false");
            if (mImagePath != null) data.put("CustomImage", "true");

            ImageView image = (ImageView)findViewById(R.id.guideheader_edit_image_image);

            if (image != null && oldImage != null) {
                oldImage.setImageDrawable(image.getDrawable());
            }

            Tracker.track(data);
        }
        enterViewMode();
    }

    /**
     * Only enters from view mode. The preview starts with the header's current picture, using the
     * same guide-then-city fallback, and the selection is reset so Done without a choice saves
     * nothing.
     */
    private void enterImageEditMode() {
        if (mMode == MODE_VIEW) {

            ImageView image = (ImageView) findViewById(R.id.guideheader_edit_image_image);
            if (image != null) {
                GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);
                CityModel city = ContentManager.getInstance().getCity(mCityID);
                String imageUrl = guide != null && guide.getImage().length() > 0 ? guide.getImage() : city != null ? city.getImage() : "";
                String imageLocalFull = guide != null && guide.getImage().length() > 0 ? guide.toLocalFile(guide.getImage()) : city != null ? city.toLocalFile(city.getImage()) : "";
                StayApplication.mImageDownloader.download(imageUrl, image, true,
                        R.drawable.placeholder_cityimage, 0, imageLocalFull,
                        Utils.displayWidth(getActivity()), -1, true, false);
            }
            mCurrentImagePosition = 0;
            mImageID = null;
            mImagePath = null;

            TrackingData data = new TrackingData("ShowInlineGuideEditView");
            data.setView("MyGuideView");
            data.setCityID(mCityID);
            data.setGuideID(mGuideID);
            data.setGuideType(Tracker.getGuideTypeForMixPanel(mGuideID));
            Tracker.track(data);

            changeMode(MODE_EDIT_IMAGE);
        }
    }

    /**
     * Only enters from view mode. The input is prefilled with the current title, and requesting
     * focus triggers onFocusChange, which opens the soft keyboard.
     */
    private void enterTitleEditMode() {
        if (mMode == MODE_VIEW) {
            EditText t = (EditText) findViewById(R.id.guideheader_edit_title_input);
            if (t != null) {
                GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);
                if (guide != null) {
                    t.setText(guide.getTitle());
                }
                t.requestFocus();
            }

            TrackingData data = new TrackingData("ShowInlineGuideEditView");
            data.setView("MyGuideView");
            data.setCityID(mCityID);
            data.setGuideID(mGuideID);
            data.setGuideType(Tracker.getGuideTypeForMixPanel(mGuideID));
            Tracker.track(data);

            changeMode(MODE_EDIT_TITLE);
        }
    }

    /**
     * The keyboard is hidden even when already in view mode, so every exit path closes it.
     */
    private void enterViewMode() {
        Utils.hideSoftKeyboard(getActivity(), R.id.guideheader_edit_title_input);
        if (mMode != MODE_VIEW) {
            changeMode(MODE_VIEW);
        }
    }

    /**
     * If either container is missing, the mode stays unchanged. The switch cross-fades when
     * entering or leaving image mode; title mode toggles instantly. mMode is updated before the
     * animation runs, so a quick second call works from the new mode.
     */
    private void changeMode(int newMode) {
        View oldContainer = findViewById(mMode);
        View newContainer = findViewById(newMode);
        if (oldContainer != null && newContainer != null) {
            final boolean crossFade = (newMode == MODE_EDIT_IMAGE || mMode == MODE_EDIT_IMAGE);
            mMode = newMode;
            if (crossFade) {
                crossFade(oldContainer, newContainer);
            } else {
                oldContainer.setVisibility(View.GONE);
                newContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The second view is shown only after the first has faded out. It is set to transparent before
     * being made visible so it does not flash at full opacity. The fade-in clears the listener
     * because a view's property animator keeps its listener between animations, and an old end
     * callback would otherwise fire again.
     */
    private void crossFade(final View from, final View to) {

        final int duration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // fade out the old view, then fade in the new one
        from.animate().alpha(0f).setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        from.setVisibility(View.GONE);
                        to.setAlpha(0f);
                        to.setVisibility(View.VISIBLE);
                        to.animate().alpha(1f).setDuration(duration)
                                .setListener(null);
                    }
                });
    }

    /**
     * Opens the edit screen for the current guide and city; its outcome comes back through the
     * edit-guide branch of onActivityResult.
     */
    private void onEditClicked() {

        TrackingData data = new TrackingData("EditGuide");
        data.setView("MyGuideView");
        data.setCityID(mCityID);
        Tracker.track(data);

        Intent intent = new Intent(getActivity(), EditGuideActivity.class);
        intent.setAction("com.solrebex.action.edit_guide");
        intent.putExtra("com.solrebex.guide_id", mGuideID);
        intent.putExtra("com.solrebex.city_id", mCityID);

        FragmentUtils.startActivityForResultOnRootFragment(this, intent,
                EditGuideActivity.EDIT_GUIDE_ACTIVITY_CODE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StayApplication) getActivity().getApplication()).addToLocationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((StayApplication)getActivity().getApplication()).removeFromLocationListener(this);
    }

    @Override
    public Intent getParentActivityIntent() {
        Intent upIntent = new Intent(getActivity(), CityActivity.class);
        upIntent.putExtra("com.solrebex.city_id", mCityID);
        if (mGuideIsReadOnly)
            upIntent.putExtra("com.solrebex.tab_number", StayCityCollectionPagerAdapter.Page.GUIDES_TAB.ordinal());
        else
            upIntent.putExtra("com.solrebex.tab_number", StayCityCollectionPagerAdapter.Page.MYGUIDE_TAB.ordinal());

        return upIntent;
    }

    @Override
    public int preferredLocationRequest() {
        return StayLocationListener.LOW;
    }

    @Override
    public void onUserLocationChanged(Location newLocation) {
    }

    @Override
    public void showMissingGooglePlayServicesDialog(int status) {
        Utils.showMissingGooglePlayServicesDialog(getActivity(), status);
    }

    /**
     * On tablets an empty state hides the whole list and shows the city photo. On phones it shows
     * a hint that names the city, or the word "city" when the city is not cached. INVISIBLE rather
     * than GONE keeps the layout's space when the empty state is hidden.
     */
    private void updateEmptyLayout(boolean show) {
        View emptyTextLayout = findViewById(R.id.emptytext_layout);
        if (emptyTextLayout != null) {
            if(DeviceUtils.isTablet(getActivity())) {
                emptyTextLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                ListView list = getListView();
                if (list != null) {
                    list.setVisibility(show ? View.GONE : View.VISIBLE);
                }
                if (show) {
                    ImageView image = (ImageView) findViewById(R.id.city_image);
                    CityModel city = ContentManager.getInstance().getCity(mCityID);
                    if (image != null) {
                        String imageUrl = city != null ? city
                                .getImage() : "";
                        String localFileName = city != null ? city
                                .toLocalFile(city
                                        .getImage()) : "";
                        StayApplication.mImageDownloader.download(imageUrl, image, true, R.drawable.placeholder_cityimage, 0,
                                localFileName, Utils.displayWidth(getActivity()), -1,true, false);
                    }
                }
            } else {
                emptyTextLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                if (show) {
                    TextView hintView = (TextView) emptyTextLayout.findViewById(R.id.guide_details_empty_hint_view);
                    if (hintView != null){
                        CityModel city = ContentManager.getInstance().getCity(mCityID);
                        String cityName = "city";
                        if (city != null)
                            cityName = city.getName();
                        hintView.setText(getResources().getString(R.string.guide_details_empty_hint, cityName));
                    }
                }
            }
        }
    }

    @Override
    protected View.OnClickListener getPlaceListAdapterOnClickListener() {
        return this;
    }

    @Override
    protected String getAddPlaceTag() {
        return TAG;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))  {
            saveTitle();
            return true;
        }
        return false;
    }

    /**
     * The new title is dropped when it is empty or equal to the current title, and then nothing is
     * sent and UpdateTitle is tracked as false. For example, typing "  Rome  " for a guide titled
     * "Rome" trims to "Rome" and saves nothing.
     */
    private void saveTitle(){
        GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);

        String title = null;
        TextView t = (TextView) findViewById(R.id.guideheader_edit_title_input);
        if (t != null) {

            CharSequence titleText = t.getText();
            if (titleText != null) {
                title = titleText.toString().trim();
                if (title.length() == 0 || guide.getTitle().equals(title)) {
                    title = null;
                }
            }
        }

        if (guide != null && guide.getID().length() > 0) {

            TrackingData data = new TrackingData("UpdateGuide");
            data.setView("InlineGuideEditView");
            data.setCityID(mCityID);
            data.setGuideID(mGuideID);

            // A second check compares against the trimmed current title: a guide titled "Rome "
            // with input "Rome" passes the first check but is still not saved. On save, the header
            // title is updated at once as plain text.
            if (title != null && !guide.getTitle().trim().equals(title)) {
                ContentManager.getInstance().updateUserGuide(mCityID, guide.getID(), title, null, !guide.getIsPublic(), null, null, null, null);
                TextView guideTitle = (TextView) findViewById(R.id.guideheader_title);
                if (guideTitle != null)
                    guideTitle.setText(title);

                data.put("UpdateTitle", "true");
            } else {
                data.put("UpdateTitle", "false");
            }
            Tracker.track(data);
        }
        Utils.hideSoftKeyboard(getActivity(), R.id.guideheader_edit_title_input);
        enterViewMode();
    }

    @Override
    public boolean onBackPressed() {
        if (mMode == MODE_EDIT_TITLE || mMode == MODE_EDIT_IMAGE) {
            enterViewMode();
            return true;
        }
        return false;
    }


    /**
     * The chooser's item 0 starts a camera capture and stores its target path, and item 1 opens
     * the gallery. In the remove dialog, item 0 removes the traveler whose ID was captured, but
     * only with a user and a non-blank ID; other items just close the dialog.
     */
    protected Dialog onCreateDialog(int id, final String infoID) {
        Dialog dialog = null;

        AlertDialog.Builder builder;
        switch (id) {
            case SELECT_IMAGES_DIALOG:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.add_photo));
                builder.setItems(R.array.takephoto_or_gallery, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                mCapturePath = IntentUtils.captureImage(MyGuideDetailFragment.this, IntentUtils.REQUEST_CAPTURE_IMAGE);
                                break;
                            case 1:
                                IntentUtils.selectImage(MyGuideDetailFragment.this);
                                break;
                        }
                    }
                });
                dialog = builder.create();
                break;
            case REMOVE_TRAVELLERS_FROM_USER_GUIDE_DIALOG:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.remove_traveller));
                builder.setItems(
                        R.array.remove_traveller_or_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int item) {
                                switch (item) {
                                    case 0:
                                        UserModel user = ContentManager
                                                .getInstance().getUser();
                                        if (user != null
                                                && infoID != null
                                                && infoID.trim()
                                                .length() > 0) {
                                            ContentManager
                                                    .getInstance()
                                                    .removeTravelerFromGuide(
                                                            mCityID,
                                                            mGuideID,
                                                            user.getID(),
                                                            infoID);
                                        }
                                        break;
                                }
                            }
                        });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Cached dialogs are reused as they are. The remove-traveler dialog is rebuilt on every call
     * so its listener holds the traveler that was just pressed.
     */
    public void showDialog(int id, String infoID) {
        Dialog dialog = mDialogs.get(id);
        if (dialog == null) {
            dialog = onCreateDialog(id, infoID);
            if (id != REMOVE_TRAVELLERS_FROM_USER_GUIDE_DIALOG)
                mDialogs.put(id, dialog);
        }
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        if (view.getId() == R.id.guideheader_edit_title_input && focus) {
            Utils.showSoftKeyboard(getActivity(), R.id.guideheader_edit_title_input);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                enterViewMode();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRefresh() {
        updateContent(true);
    }


    @Override
    public boolean hasLocationPermissions() {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    @Override
    public void loadLocationPermissions() {
        // The second argument is true only if location permission has not been asked for before.
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().getPermissionLocationAsked());
    }
    @Override
    public void onAskForPermissionAgain() {
        // When the user asks again, the app settings screen opens.
        PermissionUtils.openAppSettingsView(getActivity());
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.travelers_image:
                showDialog(REMOVE_TRAVELLERS_FROM_USER_GUIDE_DIALOG, view.getTag().toString());
                break;
        }
        return false;
    }

    /**
     * Called from updateView and onActivityCreated but has an empty body, so no tooltip is shown.
     */
    private void showToolTipGuideContinueMethod() {
    }
}
