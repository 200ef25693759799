/*
 * Applies a server reply to a batch of queued edit operations, then starts any queued operations
 * that were not part of the batch. The parser calls onMapComplete once for each result map, and
 * each map is matched to the next batch operation through the shared counter mIndex. A successful
 * result records any temporary-to-server ID swap, updates the database and rewrites IDs in the
 * non-batch operations, then counts the success in mSuccess. When parsing ends, the batch is
 * reported as a whole. The non-batch operations' tasks are then queued on a single-thread
 * executor.
 */
package com.solrebex.editing;

import android.content.Context;

import com.solrebex.Utils;
import com.solrebex.models.Parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditBatchResponseHandler extends EditResponseHandler {
    
    private static final String TAG = "EditBatchResponseHandler";
    /**
     * Runs the non-batch operation tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    
    public EditBatchResponseHandler(List<EditOperation> operations, String tag, Context context, String fileName, String cityID, List<EditOperation> nonBatchOperations) {
        super(operations, tag, context, fileName, cityID, nonBatchOperations);
    }

    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
        Utils.d(TAG, response);

        // Collects temporary-to-server ID pairs across every result in this reply, so a later
        // operation can translate an ID that an earlier operation created.
        final Map<String, String> idMap = new HashMap<String, String>();
        Parser parser = new Parser(new Parser.StructureHandler() {
            public Object onMapComplete(Stack<Parser.State> states, Map<String, Object> map) {
                Object successO = map.get("Success");
                Object idO = map.get("ID");
                // Results match operations by position: the Nth completed map belongs to the Nth
                // operation. Maps beyond mTotal are ignored but still advance mIndex.
                if (mIndex < mTotal) {
                    EditOperation op = mOperations.get(mIndex);
                    // equals(true) compares against a boxed Boolean.TRUE, so only a boolean true
                    // counts as success; a missing key or the string "true" goes to the failure
                    // branch.
                    if (successO != null && successO.equals(true)) {
                        if (idO != null) {
                            // update IDs
                            String idString = (String)idO;
                            String originalID = op.getObjectID();
                            // Only a temporary ID that the server replaced is recorded. For
                            // example, a temporary ID answered with "123" adds that pair, while an
                            // ID the server echoes back unchanged adds nothing.
                            if (originalID != null && !originalID.equals(idString) && EditOperation.isTemporaryID(originalID)) {
                                idMap.put(originalID, idString);
                            }
                
                            // update the database
                            op.updateDatabaseIDs(mContentManager, idString, idMap);
                            
                            // update non-batch operations
                            updateNonBatchOperationsTempIDs(idString, idMap);
                        } else {
                            Utils.d(TAG, "operation" + mIndex + " of " + mTotal + " received no ID");
                        }
                        // Also reached when the server sent no ID, in which case the ID passed is
                        // null.
                        op.onReportSuccess(mContentManager, (String)idO, idMap);
                        Utils.d(TAG, "operation " + mIndex + " of " + mTotal + " succeeded");
                        ++mSuccess;
                    } else {
                        op.onReportFailure(mContentManager, (String)idO, idMap);
                        Utils.d(TAG, "operation " + mIndex + " of " + mTotal + " failed");
                    }
                }
                ++mIndex;
                return map;
            }
            
            public void updateNonBatchOperationsTempIDs(String newValue, Map<String, String> idMap) {
                if (mNonBatchOperations != null) {
                    for (EditOperation op : mNonBatchOperations) {
                        op.updateIDs(newValue, idMap);
                    }
                }
            }
            
            public void reportNonBatchOperationsToServer() {
                if (mNonBatchOperations != null) {
                    for (EditOperation op : mNonBatchOperations) {
                        Runnable runnableTask = op.getRunnable(mContext, mFileName, mTag);
                        if (runnableTask != null) {
                            mSingleThreadExecutor.submit(runnableTask);
                        }
                    }
                }
                // shutdown still runs the tasks already queued, in order, but the executor takes
                // no new ones.
                mSingleThreadExecutor.shutdown();
            }
            
            public void onParsingComplete(Object element) {
                // The batch succeeds only if every operation did; a single failure among mTotal
                // reports the whole batch as failed. The non-batch operations are started in
                // either case.
                if (mSuccess == mTotal) {
                    EditBatchResponseHandler.this.onReportSuccess();
                } else {
                    EditBatchResponseHandler.this.onReportFailure();
                }
                
                // report the single edit operations
                reportNonBatchOperationsToServer();
            }
        });
        // Parsing the reply is what triggers the onMapComplete and onParsingComplete callbacks
        // above.
        parser.execute(response);
    }
}
