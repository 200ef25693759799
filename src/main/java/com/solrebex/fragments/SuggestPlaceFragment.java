/*
 * Hosts a form for suggesting a new place in a city, built from a name, a category and a
 * description. onSubmitClicked checks these values and passes them to ContentManager.suggestPlace.
 * A local broadcast receiver, registered in onActivityCreated, turns the manager's category and
 * suggest-place results into dialogs, toasts or finishing the activity. The category picker is
 * built lazily and cached in mDialogs; if no categories are loaded yet, a fetch is started and the
 * picker opens when CATEGORIES_CHANGED arrives. Form values are kept in fields so they survive
 * onSaveInstanceState, and updateForm writes them back on every resume. Inside a
 * ColumnDrawerLayout, the drawer listener refuses to close until the suggestion succeeded or the
 * user chose to discard it.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.adapters.CategoryListAdapter;
import com.solrebex.components.ColumnDrawerLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CategoryModel;
import com.solrebex.tracking.Tracker;

import java.util.ArrayList;
import java.util.List;

public class SuggestPlaceFragment extends StayFragment implements View.OnClickListener {
    private static final String BUNDLE_CATEGORY_ID = "BUNDLE_CATEGORY_ID";
    private static final String BUNDLE_DESCRIPTION = "BUNDLE_DESCRIPTION";
    private static final String BUNDLE_NAME = "BUNDLE_NAME";
    /**
     * Minimum trimmed description length that onSubmitClicked accepts. For example, "  nice spot "
     * trims to 9 characters and is rejected with a toast.
     */
    private static final int MAX_DESCREPTION_LENGTH = 10;
    /**
     * Id of the category picker, used both as the key in mDialogs and as the case in
     * onCreateDialog.
     */
    private static final int SELECT_CATEGORY_DIALOG = 100;
 
    private ColumnDrawerLayout mDrawerLayout;
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;
    private String mCityID = null;
    private String mName = null;
    private String mCategoryID = null;
    private String mDescription = null;
    /**
     * Set when the picker was asked for before any categories were loaded, so that the
     * CATEGORIES_CHANGED broadcast knows to open it. Either categories broadcast clears it.
     */
    private boolean mDelayedShowCategoryDialog = false;
    /**
     * Holds dialogs built by onCreateDialog, one per id, so later showDialog calls reuse the same
     * instance. A cached picker therefore keeps the category list that was loaded when it was
     * first built.
     */
    SparseArray<Dialog> mDialogs = new SparseArray<Dialog>();
    /**
     * Set only by onSuccess. Together with mIgnoreAndClose it decides whether the drawer may
     * close.
     */
    private boolean mChangesSaved = false;
    /**
     * Set when the user picks Close in the confirm dialog, so that the closeDrawer call that
     * follows gets past canCloseDrawer.
     */
    private boolean mIgnoreAndClose = false;
    
    private ColumnDrawerLayout.SimpleDrawerListener mDrawerListener = new ColumnDrawerLayout.SimpleDrawerListener() {
        @Override
        public boolean canCloseDrawer(View drawerView, boolean isDragging) {
            // Closing is allowed only after a successful submit or an explicit discard. A drag
            // gesture is refused without comment, while any other close attempt opens the confirm
            // dialog instead.
            boolean canClose = mChangesSaved || mIgnoreAndClose;

            if(!canClose) {
                if(!isDragging) {
                    // Not dragging but the drawer can't be closed - Show_Dialog
                    showCloseConfirmDialog();
                }
            }

            return canClose;
        }

        @Override
        public void onDrawerClose(View drawerView) {
            // Hides the keyboard by way of the description field, so it does not stay open after
            // the form's drawer has closed.
            Utils.hideSoftKeyboard(getActivity(), R.id.add_place_description);
        }

    };

    /**
     * Offers three choices. Save runs the normal submit path, so validation toasts can appear and
     * the drawer stays blocked until the success broadcast arrives. Close discards the changes.
     * Cancel has no listener and just dismisses the dialog.
     */
    protected void showCloseConfirmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setTitle(getResources().getString(R.string.suggest_a_new_place));
        dialog.setMessage(getResources().getString(R.string.suggest_place_save_dialog_message));

        dialog.setPositiveButton(R.string.dialog_button_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSubmitClicked();
            }
        });

        dialog.setNeutralButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ignoreChangesAndClose();
            }
        });

        dialog.setNegativeButton(R.string.dialog_button_cancel, null);

        dialog.show();
    }

    protected void ignoreChangesAndClose() {
        // The flag has to be set before closeDrawer, otherwise canCloseDrawer would refuse and
        // show the confirm dialog again. Without a drawer layout, only the flag changes.
        mIgnoreAndClose = true;
        if (mDrawerLayout != null){
            mDrawerLayout.closeDrawer(mDrawerLayout.findTopVisibleClosableDrawer());
        }
    }

    /**
     * @param cityID City id in which to look for the place to be suggested
     * @param categoryID default category id
     * @return a new instance of the @class SuggestPlaceFragment
     */
    public static SuggestPlaceFragment newInstance(String cityID, String categoryID) {
        // The arguments carry both ids under the same keys that onActivityCreated and
        // onSaveInstanceState use, and either id may be null. onActivityCreated reads
        // getArguments() without a null check, so the fragment is expected to be created through
        // this method.
        SuggestPlaceFragment fragment = new SuggestPlaceFragment();
        Bundle args = new Bundle(2);
        args.putString("com.solrebex.city_id", cityID);
        args.putString("com.solrebex.category_id", categoryID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.suggest_place_activity, container, false);
        if(getActivity()!=null && getActivity() instanceof AppCompatActivity) {
            Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
            // The last-but-one flag is true on phones and false on tablets, as
            // DeviceUtils.isTablet decides.
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity)getActivity(), getString(R.string.suggest_a_new_place), toolbar, !DeviceUtils.isTablet(getActivity()), false);
        }
        return fragmentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments are read first. The saved bundle fills in an id only where the arguments
        // had none. The saved name and description then replace the fields, and the
        // BUNDLE_CATEGORY_ID entry is read last, so it overrides the category id from the other
        // sources.
        mCityID = getArguments().getString("com.solrebex.city_id");
        mCategoryID = getArguments().getString("com.solrebex.category_id");
        if (savedInstanceState != null) {
            // restore state from bundle
            if (mCityID == null) {
                mCityID = savedInstanceState.getString("com.solrebex.city_id");
            }
            if (mCategoryID == null) {
                mCategoryID = savedInstanceState.getString("com.solrebex.category_id"); 
            }
            mName = savedInstanceState.getString(BUNDLE_NAME);
            mDescription = savedInstanceState.getString(BUNDLE_DESCRIPTION);
            mCategoryID = savedInstanceState.getString(BUNDLE_CATEGORY_ID);
        }
        EditText view = (EditText) findViewById(R.id.category);
        if (view != null) {
            // special case the EditText of type
            // - disable editing
            // - intercept the click and show a dialog to edit 
            view.setKeyListener(null);
            view.setFocusableInTouchMode(false);
            view.setFocusable(false);
            view.setOnClickListener(this);
        }

        View selectPlaceCategory = findViewById(R.id.select_place_category);
        if(selectPlaceCategory!=null){
            selectPlaceCategory.setOnClickListener(this);
        }

        Button button = (Button) findViewById(R.id.suggest_place_submit);
        if (button != null) {
            button.setOnClickListener(this);
        }

        View view1 = findViewById(R.id.main_layout);
        if (view1 != null) {
            // cache this UI as a bitmap
            view1.setDrawingCacheEnabled(true);
        }

        // The receiver stays registered until onDestroy, so results that arrive while the fragment
        // is stopped are still handled.
        registerReceiver();
        Utils.forceTileMode(findViewById(R.id.suggest_a_place_root));

        // The drawer listener is added only when the host activity's drawer_layout is a
        // ColumnDrawerLayout. Otherwise mDrawerLayout stays null, and the close guard and
        // ignoreChangesAndClose do nothing.
        View parent = getActivity().findViewById(R.id.drawer_layout);
        if(parent!=null && parent instanceof ColumnDrawerLayout){
            mDrawerLayout = (ColumnDrawerLayout) parent;
            mDrawerLayout.addDrawerListener(mDrawerListener);
        }
    }
    
    private void registerReceiver() {
        // register for category and suggest place messages
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrebex.content.CATEGORIES_CHANGED");
        intentFilter.addAction("com.solrebex.content.CATEGORIES_FAILED");
        intentFilter.addAction("com.solrebex.content.SUGGEST_PLACE_SUCCESS");
        intentFilter.addAction("com.solrebex.content.SUGGEST_PLACE_FAILED");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.solrebex.content.CATEGORIES_CHANGED":
                            // The picker opens only if a click is waiting for it. A refresh of the
                            // categories that nobody asked for just clears the flag.
                            if (mDelayedShowCategoryDialog) {
                                showDialog(SELECT_CATEGORY_DIALOG);
                            }
                            mDelayedShowCategoryDialog = false;
                            break;
                        case "com.solrebex.content.CATEGORIES_FAILED":
                            mDelayedShowCategoryDialog = false;
                            break;
                        case "com.solrebex.content.SUGGEST_PLACE_SUCCESS":
                            onSuccess();
                            break;
                        case "com.solrebex.content.SUGGEST_PLACE_FAILED":
                            onFail();
                            break;
                    }
                }
            }
        };
        
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void hideProgress() {
        // Here "progress" means a suggestion request is in flight. showProgress disables the
        // submit button before the request is sent, and onFail re-enables it. The menu Save item
        // and the confirm dialog call onSubmitClicked directly and are not affected by this.
        Button submitButton = (Button)findViewById(R.id.suggest_place_submit);
        if (submitButton != null) {
            submitButton.setEnabled(true);
        }
    }

    @Override
    protected void showProgress() {
        Button submitButton = (Button)findViewById(R.id.suggest_place_submit);
        if (submitButton != null) {
            submitButton.setEnabled(false);
        }
    }
    
    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy, so no broadcast reaches the fragment
        // after it is destroyed.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
        
        Tracker.flush(); // flush the queued events (whatever we can)

        if(mDrawerLayout!=null)
            if(mDrawerListener!=null){
                // Detaching the listener keeps the drawer from calling back into a destroyed
                // fragment. Nulling the field makes a second onDestroy pass skip this block.
                mDrawerLayout.removeDrawerListener(mDrawerListener);
                mDrawerListener = null;
            }
        
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The ids are always written, even when null. For the name and description, non-empty text
        // on screen wins, while an empty field keeps the value already held, so a value restored
        // earlier is not lost. Null values are left out of the bundle.
        super.onSaveInstanceState(outState);
        outState.putString("com.solrebex.city_id", mCityID);
        outState.putString("com.solrebex.category_id", mCategoryID);
        EditText part = (EditText) findViewById(R.id.name);
        if (part != null) {
            mName = (part.getText().toString().length()==0)?(mName):(part.getText().toString()); // keep the existing value if EditText is empty
        }
        if (mName != null) {
            outState.putString(BUNDLE_NAME, mName);
        }
        part = (EditText) findViewById(R.id.description);
        if (part != null) {
            mDescription = (part.getText().toString().length()==0)?(mDescription):(part.getText().toString()); // keep the existing value if EditText is empty
        }
        if (mDescription != null) {
            outState.putString(BUNDLE_DESCRIPTION, mDescription);
        }
        if (mCategoryID != null) {
            outState.putString(BUNDLE_CATEGORY_ID, mCategoryID);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select_place_category:
            case R.id.category:
                showCategoriesDialog();
                break;
            case R.id.suggest_place_submit:
                onSubmitClicked();
                break;
        }
    }

    /**
     * Pushes the stored state back into the views on each resume. It also invalidates the options
     * menu so that onCreateOptionsMenu runs again.
     */
    protected void updateForm() {
        getActivity().supportInvalidateOptionsMenu();
        EditText view = (EditText)findViewById(R.id.category);

        if (view != null) {
            List<CategoryModel> categoryList = ContentManager.getInstance().getCategories();
            boolean foundCategory = false;
            for (CategoryModel c : categoryList) {
                // The category id is compared with each loaded category. A null mCategoryID never
                // matches, so it falls through to the blank CategoryModel's name.
                if (c.getID().equals(mCategoryID)) {
                    view.setText(c.getSingularName());
                    foundCategory = true;
                    setCategoryIcon(mCategoryID);
                    break;
                }
            }
            if(!foundCategory){
                view.setText(new CategoryModel().getSingularName());
                setCategoryIcon(mCategoryID);
            }
        }
        
        EditText part = (EditText)findViewById(R.id.name);
        if (part != null) {
            // A null name or description is shown as an empty field rather than the text "null".
            part.setText((mName == null)?(""):(mName));
        }
        part = (EditText)findViewById(R.id.description);
        if (part != null) {
            part.setText((mDescription == null)?(""):(mDescription));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateForm();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.suggest_place_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;

        switch (item.getItemId()) {
            case R.id.save:
                onSubmitClicked();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    public void onSubmitClicked() {
        // The form is read first, so validation sees what is on screen rather than the saved
        // state.
        extractDataFromForm();
        // The name must be non-empty, and whitespace counts as content because it is not trimmed.
        // The description, once trimmed, must be at least MAX_DESCREPTION_LENGTH characters. Only
        // when both pass is the button disabled and the request sent. The result arrives later as
        // SUGGEST_PLACE_SUCCESS or SUGGEST_PLACE_FAILED.
        if(!(mName == null || mName.length() == 0)) {
            if(mDescription!=null && mDescription.trim().length()>=MAX_DESCREPTION_LENGTH) {
                showProgress();
                // The city and category ids are sent as they are, possibly null, and every
                // trailing argument is null.
                ContentManager.getInstance().suggestPlace(mCityID, mName, mCategoryID, mDescription, null, null, null, null, null, null, null);
            } else {
                Toast.makeText(getActivity(),getResources().getString(R.string.suggest_place_error_descreption),Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.title_missing), Toast.LENGTH_SHORT).show();
        }
    }
    
    protected void extractDataFromForm() {
        EditText part = (EditText)findViewById(R.id.name);
        if (part != null) {
            mName = part.getText().toString();
        }
        part = (EditText)findViewById(R.id.description);
        if (part != null) {
            mDescription = part.getText().toString();
        }
    }
    
    protected Dialog onCreateDialog(int id) {
        final Dialog ret;
        switch(id) {
            case SELECT_CATEGORY_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getText(R.string.pick_a_category));
                // The list holds the loaded categories plus one blank CategoryModel appended as
                // the last row. The click listener captures it, so row indexes map straight onto
                // it.
                final List<CategoryModel> categoriesWithOther = new ArrayList<>();
                if(categoriesWithOther.size()>0){
                    categoriesWithOther.clear();
                }
                categoriesWithOther.addAll(ContentManager.getInstance().getCategories());
                categoriesWithOther.add(new CategoryModel());
                ListAdapter adapter = new CategoryListAdapter(getActivity(), R.layout.categories_item, categoriesWithOther,false);
                builder.setAdapter(adapter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            EditText view = (EditText) findViewById(R.id.category);
                            // The bounds check keeps an index outside the captured list from
                            // throwing. Focus then moves to the description whether or not a
                            // category was applied.
                            if (view != null && item<categoriesWithOther.size()) {
                                CategoryModel category = categoriesWithOther.get(item);
                                view.setText(category.getSingularName());
                                mCategoryID = category.getID();
                                setCategoryIcon(mCategoryID);
                                view.requestFocus(View.FOCUS_DOWN);
                            }
                            EditText description = (EditText)findViewById(R.id.description);
                            if(description!=null) {
                                description.requestFocus();
                            }
                        }
                    }
                );
                ret = builder.create();
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    private void setCategoryIcon(String categoryID) {
        ImageView catIconView = (ImageView)findViewById(R.id.category_icon);
        if(catIconView!=null) {
            // CategoryListAdapter.getCategoryResId maps the id to the drawable, and a null id is
            // passed through unchanged.
            catIconView.setImageResource(CategoryListAdapter.getCategoryResId(categoryID));
        }
    }

    private void showCategoriesDialog() {
        // When categories are already loaded, the picker opens at once. Otherwise a fetch starts,
        // and the receiver opens the picker on CATEGORIES_CHANGED or drops the request on
        // CATEGORIES_FAILED.
        if (ContentManager.getInstance().getCategories().size() > 0) {
            showDialog(SELECT_CATEGORY_DIALOG);
        } else {
            mDelayedShowCategoryDialog = true;
            ContentManager.getInstance().fetchCategories();
        }
    }
    
    public void showDialog(int dialogID) {
        // For an unknown id, onCreateDialog returns null and nothing is shown. Because a stored
        // null looks the same as a missing entry, it is built again on the next call.
        Dialog dialog = mDialogs.get(dialogID);
        if (dialog == null) {
            dialog = onCreateDialog(dialogID);
            mDialogs.put(dialogID, dialog);
        }
        if (dialog != null) {
            dialog.show();
        }
    }
    
    public void onSuccess() {
        // mChangesSaved is set first so the drawer can close freely. The activity then returns
        // RESULT_OK and finishes, taking this fragment with it.
        mChangesSaved = true;
        // hide keyboard
        Utils.hideSoftKeyboard(getActivity(), R.id.name);
        Toast.makeText(getActivity(), getString(R.string.thanks), Toast.LENGTH_SHORT).show();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
    
    public void onFail() {
        Toast.makeText(getActivity(), getString(R.string.suggest_place_error), Toast.LENGTH_SHORT).show();
        // Re-enables the submit button so the user can correct the form and try again.
        hideProgress();
    }
}
