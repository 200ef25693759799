/*
 * Runs one image upload as a blocking task. run() wraps the operation in a one-element list and
 * starts the upload with a response handler that points back to this runnable. It then polls every
 * 100 ms until that handler calls setFinished(true), so on EditOperationManager's single-thread
 * executor uploads run one after another.
 */
package com.solrebex.editing;

import android.content.Context;

import com.solrebex.api.ImageApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditImageUploadRunnable implements Runnable {

	public EditImageOperation mNonBatchOperation = null;
	/**
	 * volatile so the value set from the handler's thread is seen by the polling loop in run().
	 */
	private volatile boolean mFinished = false;
	private WeakReference<Context> mContext = null;
	private String mFileName;
	private String mTag;
	public EditImageUploadRunnable(EditImageOperation nonBatchOperation, Context context, String fileName, String tag) {
		mNonBatchOperation = nonBatchOperation;
		mContext = new WeakReference<Context>(context);
		mFileName = fileName;
		mTag = tag;
	}

	@Override
	public void run() {
		List<EditOperation> nonBatchOperationList = new ArrayList<EditOperation>();
		nonBatchOperationList.add(mNonBatchOperation);
		// If the context has been collected, no upload starts and run returns at once without
		// waiting.
		if (mContext.get() != null) {
			ImageApi.uploadImage(mContext.get(), mNonBatchOperation.getPlaceID(),
					mNonBatchOperation.getPlaceType(), mNonBatchOperation.getImagePath(), mNonBatchOperation.getAction(), new EditImageUploadResponseHandler(this, nonBatchOperationList, mTag, mContext.get(), mFileName, mNonBatchOperation.mCityID, mNonBatchOperation.getPlaceID(), mNonBatchOperation.getPlaceType()));
			// wait until the response handler reports that the upload has finished
			while(!mFinished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}

	public void setFinished(boolean isFinished) {
		mFinished = isFinished;
	}
}
