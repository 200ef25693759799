/*
 * Lets the user replace their profile avatar by taking a photo or picking an image, then resizes
 * it, shows it and passes its path to ContentManager. A click on the avatar or update icon first
 * checks storage read permission. With permission, the tracked upload offers a camera-or-gallery
 * dialog on devices with a camera, or goes straight to the gallery otherwise. The result arrives
 * in onActivityResult, which resizes the image to 600 by 600, deletes the raw capture when it is
 * not used, updates the on-screen avatar and records the new image. The capture path is kept both
 * in a field and in ContentManager so the result can fall back on the stored copy.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.solrebex.IntentUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.components.ScalableCircularImageView;
import com.solrebex.content.ContentManager;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.io.File;

public class UserProfileImageCaptureFragment
        extends StayDragToRefreshFragment
        implements View.OnClickListener, PermissionUtils.PermissionUtilsDialogListener {
    /**
     * Request codes passed to the camera and gallery intents and matched again in
     * onActivityResult.
     */
    public final static int REQUEST_CODE_CAPTURE_AVATAR  = 111;
    public final static int REQUEST_CODE_SELECT_AVATAR   = 113;
    private final static int SELECT_AVATAR_DIALOG        = 102;

    private String mCapturePath = null;
    private String mAvatarImagePath = null;
    /**
     * Becomes true once any capture or selection produced an image, and is exposed through
     * hasUserImageCaptureActionCompleted.
     */
    private boolean mUserImageCaptureActionCompleted = false;
    private ScalableCircularImageView mUserAvtar = null;

    /**
     * Dialogs cached by id so each is built once per fragment instance.
     */
    SparseArray<Dialog> mDialogs = new SparseArray<Dialog>();

    /**
     * A null from onCreateDialog for an unknown id is cached too, so nothing shows and creation is
     * retried on the next call.
     */
    public void showDialog(int id) {
        Dialog dialog = mDialogs.get(id);
        if (dialog == null) {
            dialog = onCreateDialog(id);
            mDialogs.put(id, dialog);
        }

        if (dialog != null)
            dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mUserAvtar = new ScalableCircularImageView(getContext());
        mUserAvtar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mUserAvtar.setScaleBoth(1.0f);

        // Calls this class's private updateView, not the subclass's protected one, because private
        // methods are not overridden.
        updateView();
    }

    private void updateView() {
        View updateAvatarIcon = findViewById(R.id.update_avatar_icon);
        if (updateAvatarIcon != null) {
            updateAvatarIcon.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (PermissionUtils.hasStorageReadPermission(getActivity())) {
            switch  (v.getId()) {
                case R.id.user_avatar:
                case R.id.update_avatar_icon:
                    uploadAvatar();
                    break;
            }
        }
        else {
            switch  (v.getId()) {
                case R.id.user_avatar:
                case R.id.update_avatar_icon:
                    PermissionUtils permissionUtils = new PermissionUtils();
                    permissionUtils.setOnPermissionUtilsDialogListener(this);
                    PermissionUtils.loadStorageReadPermissionIfNeeded(
                            getActivity(),
                            !ContentManager.getInstance().getPermissionStorageAsked());
                    break;
            }
        }

    }



    /**
     * The click is tracked before the camera check, so it is counted on both paths.
     */
    private void uploadAvatar() {
        final PackageManager packageManager = getActivity().getPackageManager();
        final TrackingData trackingData = new TrackingData("AddPicture");
        trackingData.setView("MeView");
        trackingData.setTarget("UserImage");
        Tracker.track(trackingData);

        if(packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showDialog(SELECT_AVATAR_DIALOG);
        } else {
            IntentUtils.selectImage(this, REQUEST_CODE_SELECT_AVATAR);
        }
    }

    /**
     * Only SELECT_AVATAR_DIALOG builds a dialog; any other id returns null.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id) {
            case SELECT_AVATAR_DIALOG:
                builder = new AlertDialog.Builder(getActivity());
                final String title = (id == SELECT_AVATAR_DIALOG) ?
                        getString(R.string.user_profile_choose_avatar) :
                        getString(R.string.user_profile_choose_cover);
                builder.setTitle(title);
                builder.setItems(R.array.settings_choose_photo_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        int requestCode = 0;
                        // Item 0 launches the camera, and item 1 picks from the gallery with the
                        // avatar request code.
                        switch (item) {
                            case 0:
                                switch (id) {
                                    case SELECT_AVATAR_DIALOG: {
                                        // The capture path is stored before the camera returns, in
                                        // the field for onActivityResult and in ContentManager as
                                        // the fallback.
                                        mCapturePath = IntentUtils.captureImage(UserProfileImageCaptureFragment.this, REQUEST_CODE_CAPTURE_AVATAR);
                                        ContentManager.getInstance().setLastCapturedImagePath(mCapturePath);
                                    }
                                    break;
                                }
                                break;
                            case 1:
                                switch (id) {
                                    case SELECT_AVATAR_DIALOG:
                                        requestCode = REQUEST_CODE_SELECT_AVATAR;
                                        break;
                                }
                                IntentUtils.selectImage(UserProfileImageCaptureFragment.this, requestCode);
                                break;
                        }
                    }
                });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_AVATAR: {
                // A successful result with no remembered capture path reaches the final branch and
                // discards the image.
                if (resultCode == Activity.RESULT_OK && mCapturePath != null) {
                    // The resized copy replaces the raw capture, which is deleted asynchronously
                    // below unless it is itself used as the fallback.
                    mAvatarImagePath = Utils.resizeAndSaveImage(mCapturePath, 600, 600);
                    // When resizing returns null, the path stored in ContentManager when capture
                    // started is used instead.
                    mAvatarImagePath = mAvatarImagePath != null ?
                            mAvatarImagePath : ContentManager.getInstance().getLastCapturedImagePath();
                    if (!mCapturePath.equals(mAvatarImagePath)) {
                        Utils.asyncDelete(mCapturePath);
                    }
                    // This stored path is cleared again below once an avatar path has been set.
                    ContentManager.getInstance().setLastCapturedImagePath(mCapturePath);
                    mCapturePath = null;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // User cancelled the image capture
                    Utils.asyncDelete(mCapturePath);
                    mAvatarImagePath = null;
                    mCapturePath = null;
                } else {
                    // Image capture failed
                    mAvatarImagePath = null;
                    mCapturePath = null;
                }
            }
            break;

            case REQUEST_CODE_SELECT_AVATAR:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The returned content URI is resolved to a file path before resizing.
                    mAvatarImagePath = Utils.resizeAndSaveImage(Utils.getPath(getActivity(), data.getData()), 600, 600);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // User cancelled the image selection
                    mAvatarImagePath = null;
                } else {
                    // Image selection failed
                    mAvatarImagePath = null;
                }
                break;
        }
        // Shared by both request codes: the avatar is looked up in the activity's views and shown
        // only if the file exists.
        if (mAvatarImagePath != null) {
            ImageView avatar = (ImageView) getActivity().findViewById(R.id.user_avatar);
            if (avatar != null) {
                File localImgFile = new File(mAvatarImagePath);
                if (localImgFile.exists()) {
                    // Decoded and scaled to the settings avatar width before display.
                    final Bitmap newBitmap = Utils.decodeScaleBitmapFile(localImgFile.getAbsolutePath(),
                            getResources().getDimensionPixelSize(R.dimen.settingsAvatarWidth));
                    avatar.setImageBitmap(newBitmap);
                }
            }
            mUserImageCaptureActionCompleted = true;
            ContentManager.getInstance().setUserProfileImagePromptShown(true);
            // The new image is handed to ContentManager, the upload prompt is marked as shown and
            // the stored capture path is cleared.
            ContentManager.getInstance().updateUserImage(mAvatarImagePath);
            ContentManager.getInstance().setLastCapturedImagePath(null);
        }
    }

    protected boolean hasUserImageCaptureActionCompleted(){
        return mUserImageCaptureActionCompleted;
    }

    @Override
    public void onAskForPermissionAgain() {
        PermissionUtils.openAppSettingsView(getActivity());
    }
}
