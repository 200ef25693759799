/*
 * Starts the system activities that share plain text, pick an image and take a photo. Requests
 * made from a fragment go through its root fragment, so the result arrives there. The capture
 * methods choose or accept the file path first, hand it to the camera as the output URI, and
 * return it to the caller, who must keep it to find the photo.
 */
package com.solrebex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

/**
 * Intents to share text, pick a picture (request 140) and take a photo (request 141).
 */
public class IntentUtils
{
	public static final int REQUEST_SELECT_IMAGE = 140;
	public static final int REQUEST_CAPTURE_IMAGE = 141;

	public static void share(Activity activity, String content, String subject, String title)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	private static Intent selectImageIntent()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	public static void selectImage(Activity activity)
	{
		activity.startActivityForResult(selectImageIntent(), REQUEST_SELECT_IMAGE);
	}

	public static void selectImage(Fragment fragment)
	{
		selectImage(fragment, REQUEST_SELECT_IMAGE);
	}

	public static void selectImage(Fragment fragment, int requestCode)
	{
		FragmentUtils.startActivityForResultOnRootFragment(fragment, selectImageIntent(), requestCode);
	}

	private static Intent captureImageIntent(String path)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full-size photo to this file URI.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		return intent;
	}

	/**
	 * @return the path the photo will be stored at
	 */
	public static String captureImage(Activity activity)
	{
		// The path is returned at once; the camera app writes the file later, not by the time this
		// returns.
		String path = Utils.getUniqueImageFilePath();
		activity.startActivityForResult(captureImageIntent(path), REQUEST_CAPTURE_IMAGE);
		return path;
	}

	public static String captureImage(Fragment fragment, int requestCode)
	{
		String path = Utils.getUniqueImageFilePath();
		FragmentUtils.startActivityForResultOnRootFragment(fragment, captureImageIntent(path), requestCode);
		return path;
	}

	/**
	 * @param path where the photo goes, or null for a new file
	 */
	public static String captureImage(Fragment fragment, String path)
	{
		// Null picks a fresh file and the default request code; a given path also uses the default
		// code.
		if (path == null)
		{
			return captureImage(fragment, REQUEST_CAPTURE_IMAGE);
		}
		FragmentUtils.startActivityForResultOnRootFragment(fragment, captureImageIntent(path), REQUEST_CAPTURE_IMAGE);
		return path;
	}
}
