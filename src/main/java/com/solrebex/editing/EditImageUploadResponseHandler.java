/*
 * Handles the server reply to a single image upload. It parses the response, and for each parsed
 * map that carries an ID while the matching operation's action is "Upload", it puts the new object
 * ID, place ID and place type into a map. It then hands that map to the operation to update the
 * database and report success. The per-map callback walks the operation list through the inherited
 * mIndex, so the nth map is paired with the nth operation. When the request finishes, it flags the
 * owning EditImageUploadRunnable as finished, which ends that runnable's wait loop.
 */
package com.solrebex.editing;

import android.content.Context;

import com.solrebex.Utils;
import com.solrebex.models.Parser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class EditImageUploadResponseHandler extends EditResponseHandler {

	/**
	 * Held weakly so this handler does not keep the runnable reachable; onFinish only sets the
	 * flag if the runnable is still there.
	 */
	WeakReference<EditImageUploadRunnable> mEditImageUploadRunnableReference = null;
	String mPlaceID = null;
	String mPlaceType = null;
	public EditImageUploadResponseHandler(EditImageUploadRunnable editImageUploadRunnable, List<EditOperation> operations, String tag, Context context, String fileName, String cityID, String placeID, String placeType) {
		super(operations, tag, context, fileName, cityID, null);
		mEditImageUploadRunnableReference = new WeakReference<EditImageUploadRunnable>(editImageUploadRunnable);
		mPlaceID = placeID;
		mPlaceType = placeType;
	}

	@Override
	public void onSuccess(String response) {
		super.onSuccess(response);
		
		

		Utils.d(mTag, response);

		final Map<String, String> idMap = new HashMap<String, String>();
		Parser parser = new Parser(new Parser.StructureHandler() {

			@Override
			public void onParsingComplete(Object map) {
				onReportSuccess();

			}

			@Override
			public Object onMapComplete(Stack<Parser.State> stack, Map<String, Object> map) {
				Object ID = map.get("ID");
				EditOperation operation = null;
				// The bounds check means a reply with more maps than operations leaves operation
				// null and takes the logging branch instead of throwing.
				if( mIndex >= 0 && mIndex < mOperations.size() ) {
					operation = mOperations.get(mIndex);
				}
				if( operation != null && ID != null && mPlaceID != null && mPlaceType != null ) {
					String action = operation.getAction();	
					if( action != null && "Upload".equals(action) ) {
						mSuccess++;
						idMap.put("ObjectID", (String)ID);
						idMap.put("PlaceID", mPlaceID);
						idMap.put("PlaceType", mPlaceType);
						operation.updateDatabaseIDs(mContentManager, (String)ID, idMap);
						operation.onReportSuccess(mContentManager, (String)ID, idMap);	
					}
				}else {
					Utils.d(mTag, "operation" + mIndex + " of " + mTotal + " received no ID");
				}
				// Advanced on every map, with or without an ID, so each later map lines up with
				// the next operation.
				mIndex++;
				return map;
			}

		});
		parser.execute(response);
	}

	@Override
	public void onFailure(Throwable e) {
		super.onFailure(e);
		onReportFailure();
	}

	@Override
	public void onFinish() {
		super.onFinish();
		EditImageUploadRunnable editImageUploadRunnable = mEditImageUploadRunnableReference.get();
		if( editImageUploadRunnable != null ) {
			editImageUploadRunnable.setFinished(true);
		}
	}
}
