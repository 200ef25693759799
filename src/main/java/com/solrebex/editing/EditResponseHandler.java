package com.solrebex.editing;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solrebex.R;
import com.solrebex.content.ContentManager;

import java.util.List;

/**
 *  Handles responses to edit operation requests sent to the Stay API.
 */
public class EditResponseHandler extends AsyncHttpResponseHandler {
	
	/**
	 *  No success reporting in default implementation
	 */
	@Override
	public void onSuccess(String response) {
	}
    
	/**
	 *  For a failure (i.e. server not reachable), keep the edits in the stored edits file
	 */
	@Override
	public void onFailure(Throwable e) {
		// The operations go back into the pending list, which replaces the stored edits file, so
		// other cities' failed edits and those of online edits are kept too.
		e.printStackTrace();
		List<EditOperation> pending = mContentManager.getEditOperationManager().mToBeReported;
		pending.addAll(mOperations);
		if (mNonBatchOperations != null) {
			pending.addAll(mNonBatchOperations);
		}
		EditOperationManager.serializeOperations(mContext, mFileName != null ? mFileName : mContentManager.getUserID() + ".ser", pending);
		onReportFailure();
	}
	
    int mIndex = 0;
    int mTotal = 0;
    /** Number of operations being successfully reported within a city context */
    int mSuccess = 0;
    final ContentManager mContentManager = ContentManager.getInstance();
    
    final String mTag;
    final Context mContext;

    final String mFileName;
    final String mCityID; 
    final List<EditOperation> mOperations;
    final List<EditOperation> mNonBatchOperations;
    
    /**
     * Instantiates a response handler with file name
     */
    public EditResponseHandler(List<EditOperation> operations, String tag, Context context, String fileName, String cityID, List<EditOperation> nonBatchOperations) {
        super();
        mTag = tag;
        mContext = context;
        mFileName = fileName;
        mCityID = cityID;
        mOperations = operations;
        // Fixed when the handler is built, so later changes to the list do not change the reported
        // total.
        mTotal = mOperations.size();    // Total is set once at creation
        mNonBatchOperations = nonBatchOperations;
    }
    
    /**
     * Broadcasts that the edits were reported successfully.
     */
    void onReportSuccess() {
    	
        if (mFileName != null) {
        	// Stored edits report the count of successes against the total, e.g. 3 and 5.
        	ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.STORED_EDITS_REPORTED", mContext.getString(R.string.edit_report_success, mSuccess, mTotal));
        }
    
    	ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.EDITS_SUCCESS", mTag, mCityID);
    	ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.CITY_EDITS_ENDED", mCityID);
    }
    
    /**
     * Broadcasts that reporting the edits failed.
     */
    void onReportFailure() {
    	
        if (mFileName != null) {
        	// Failure uses the same message resource with the current counts, so a partial run
        	// still reports how many succeeded.
        	ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.STORED_EDITS_REPORTED", mContext.getString(R.string.edit_report_success, mSuccess, mTotal));
        }
    
    	ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.EDITS_FAILED", mTag, mCityID);
    	// CITY_EDITS_ENDED follows the result broadcast on both the success and the failure path.
    	ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.CITY_EDITS_ENDED", mCityID);
    }
        
}
