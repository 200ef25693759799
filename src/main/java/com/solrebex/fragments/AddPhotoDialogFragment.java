/*
 * Builds one of four alert dialogs: a category picker, a take-photo-or-gallery chooser, a
 * remove-image prompt and a thank-you prompt. Which one is chosen by the code stored through
 * setOnAddPhotoDialogFragmentListener, so that call must come before onCreateDialog runs; if no
 * code matches, no dialog is built. Each choice is reported back through a weakly held listener,
 * and every callback is skipped once that listener is gone. The chooser starts capture or gallery
 * intents against getTargetFragment(), so the caller sets a target fragment first.
 */
package com.solrebex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.solrebex.FragmentUtils;
import com.solrebex.IntentUtils;
import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.adapters.CategoryListAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CategoryModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AddPhotoDialogFragment extends DialogFragment {
    /**
     * Codes passed as the dialog argument of setOnAddPhotoDialogFragmentListener; onCreateDialog
     * switches on them.
     */
    public static final int CATEGORY_DIALOG = 100;
    public static final int IMAGES_DIALOG = 101;
    public static final int REMOVE_IMAGE_DIALOG = 102;
    public static final int THANKS_DIALOG = 103;

    public interface AddPhotoDialogFragmentListener {
        public void onCategorySelected(String categoryId, String categoryName);

        public void onCapturePathCreated(String path);

        public void onRemoveImageOptionSelected(String imageId);

        public void onAddAnotherImageClicked();
    }

    /**
     * Weak, so this fragment never keeps the listener alive; each callback checks both the
     * reference and its referent.
     */
    private WeakReference<AddPhotoDialogFragmentListener> mListener = null;
    private int mDialog;
    /**
     * Read only by the remove dialog, whose remove option does nothing while this is null.
     */
    private String mImageID = null;
    /**
     * Read only by the thanks dialog; null falls back to the default thanks title.
     */
    private String mDialogTitle = null;
    /**
     * Generated once, when the fragment instance is created; the chooser announces it and a camera
     * capture replaces it.
     */
    private String mCapturePath = Utils.getUniqueImageFilePath();

    public AddPhotoDialogFragment() {
        super();
    }

    /**
     * Stores the listener, which dialog to build and an optional title; onCreateDialog reads all
     * three.
     */
    public void setOnAddPhotoDialogFragmentListener(AddPhotoDialogFragmentListener listener, int dialog, String title) {
        mListener = new WeakReference<AddPhotoDialogFragmentListener>(listener);
        mDialog = dialog;
        mDialogTitle = title;
    }

    /**
     * Needed before the remove dialog is used; without it, choosing remove reports nothing.
     */
    public void setImageIdToRemove(String id) {
        mImageID = id;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (mDialog) {
            case CATEGORY_DIALOG:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getText(R.string.pick_a_category));
                final List<CategoryModel> categories = new ArrayList<CategoryModel>();
                if (categories.size() > 0) {
                    categories.removeAll(categories);
                }
                categories.addAll(ContentManager.getInstance().getCategories());
                // Appends a default CategoryModel as an extra last row, so the adapter shows one
                // more item than ContentManager supplies.
                categories.add(new CategoryModel());
                builder.setAdapter(new CategoryListAdapter(getActivity(), R.layout.categories_item,
                    categories, false), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Positions map straight to the list: with three categories, taps 0 to 3
                        // cover them plus the appended row.
                        if (item < categories.size()) {
                            CategoryModel category = categories.get(item);
                            if (mListener != null && mListener.get() != null) {
                                mListener.get().onCategorySelected(category.getID(), category.getSingularName());
                            }
                        }
                    }
                }
                );
                dialog = builder.create();
                break;
            case IMAGES_DIALOG:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.share_photo));

                // The path is announced and stored in ContentManager when the dialog is built,
                // before the user picks anything, and only if the listener is still alive.
                if (mListener != null && mListener.get() != null) {
                    mListener.get().onCapturePathCreated(mCapturePath);
                    ContentManager.getInstance().setLastCapturedImagePath(mCapturePath);
                }

                builder.setItems(R.array.takephoto_or_gallery, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            // Positions follow the entries of takephoto_or_gallery: 0 starts a
                            // capture, 1 starts image selection, 2 only lets the dialog close.
                            case 0:
                                // The returned path replaces the stored one but is not announced
                                // to the listener again.
                                mCapturePath = IntentUtils.captureImage(getTargetFragment(), mCapturePath);
                                break;
                            case 1:
                                IntentUtils.selectImage(getTargetFragment());
                                break;
                            case 2:
                                break;
                        }
                    }
                });
                dialog = builder.create();
                break;
            case REMOVE_IMAGE_DIALOG:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.remove_image));
                builder.setItems(R.array.remove_or_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            // Position 0 reports removal only when an image id was set; position 1
                            // just lets the dialog close.
                            case 0:
                                if (mImageID != null && mListener != null && mListener.get() != null) {
                                    mListener.get().onRemoveImageOptionSelected(mImageID);
                                }
                                break;
                            case 1:
                                break;
                        }
                    }
                });
                dialog = builder.create();
                break;
            case THANKS_DIALOG:
                builder = new AlertDialog.Builder(getActivity());
                // A title passed to setOnAddPhotoDialogFragmentListener wins; passing null gives
                // the string thanks_for_photo_upload_title.
                String title = mDialogTitle != null ? mDialogTitle : getString(R.string.thanks_for_photo_upload_title);
                builder.setTitle(title);

                builder.setMessage(getString(R.string.thanks_for_photo_upload_message));
                builder.setPositiveButton(R.string.add_another, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null && mListener.get() != null) {
                            mListener.get().onAddAnotherImageClicked();
                        }
                    }
                });
                // No click listener, so Done only dismisses the dialog.
                builder.setNegativeButton(R.string.done, null);
                dialog = builder.create();
                break;
        }

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs after the base detach has finished, handing this fragment to
        // FragmentUtils.onDetach.
        FragmentUtils.onDetach(this);
    }
}
