/*
 * Queues edits, applies them locally, and either reports them to the server or stores them on disk
 * per user. Callers add operations, then endTransaction drains mToBeApplied in order, handles each
 * according to the option bit flags and moves it to mToBeReported. With sync enabled and
 * REPORT_TO_SERVER set, the queue is sent; otherwise, with SERIALIZE set, it is written to userID
 * + ".ser", which initialize later reloads and reports. Reporting compacts the queue and sends
 * batchable operations as one JSON array per city. Operations that supply a Runnable go to that
 * city's batch response handler, or to a single-thread executor when their city has no batch.
 */
package com.solrebex.editing;

import android.content.Context;

import com.solrebex.Utils;
import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class EditOperationManager {

	private static final String TAG = "EditOperationManager";
	/**
	 * Bit flags, combined with | into the options argument of endTransaction.
	 */
	public static final int APPLY_TO_CACHE = 1;
	public static final int APPLY_TO_DATABASE = 1 << 1;
	public static final int REPORT_TO_SERVER = 1 << 2;
	public static final int REFETCH = 1 << 3;
	public static final int SERIALIZE = 1 << 4;

	public static final int APPLY_ALL = APPLY_TO_CACHE | APPLY_TO_DATABASE | REPORT_TO_SERVER | REFETCH | SERIALIZE;
	public static final int SERIALIZE_AND_REPORT = REPORT_TO_SERVER | SERIALIZE;

	public List<EditOperation> mToBeApplied = new ArrayList<EditOperation>();
	public List<EditOperation> mToBeReported = new ArrayList<EditOperation>();
	private static final String POSTFIX = ".ser";	
	final Context mContext;
	final ContentManager mContentManager;
	private final ExecutorService mSingleThreadExecutor;

	public EditOperationManager(ContentManager contentManager) {
		mContentManager = contentManager;
		mContext = mContentManager.getContext();
		mSingleThreadExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Loads the stored queue only when sync is enabled and deletes the file right after loading;
	 * the file name is passed down so the response handlers receive it. STORED_EDITS_REPORTED is
	 * broadcast here only when there is nothing to send.
	 */
	public synchronized void initialize(final String userID, String tag) {
		if( ContentManager.getInstance().isSyncEnabled(null, true) ) {
			String fileName = userID + POSTFIX;
			mToBeReported = deserializeOperations(mContext, fileName);
			mContext.deleteFile(fileName);
			if (!mToBeReported.isEmpty()) {
				reportBatchToServer(fileName, userID, tag);
			}
			else {
				ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.STORED_EDITS_REPORTED", tag);
			}
		}
		else {
			ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.STORED_EDITS_REPORTED", tag);
		}
	}

	/**
	 * Example: two operations give "[{...},{...}]", and an empty list gives "[]".
	 */
	protected static String getBatchContent(List<EditOperation> operations) {
		String content = "";
		content += "[";
		for (int x = 0; x < operations.size(); x++) {
			content += operations.get(x).getBatchContent();
			if (x < operations.size() - 1) {
				content += ",";
			}
		}
		content += "]";
		Utils.d(TAG, content);
		return content;
	}
	
	
	public void add(EditOperation editOperation) {
		mToBeApplied.add(editOperation);
	}

	public void beginTransaction() {
		
	}
	
	public void endTransaction(final int options, String userID, String tag) {
		endTransaction(options, userID, null, tag);
	}
	public void endTransaction(final int options, String userID, String cityID, String tag) {
		while (!this.mToBeApplied.isEmpty()) {
			// Taking from the head applies operations in the order they were added.
			EditOperation editOperation = mToBeApplied.remove(0);
			if ((options & APPLY_TO_DATABASE) == APPLY_TO_DATABASE) {
				editOperation.applyToDatabase(mContentManager.getDatabaseManager());
				mContentManager.getCacheManager().broadcastChange("com.solrebex.content.EDITS_SUCCESS", tag, editOperation.mCityID);
				mContentManager.getCacheManager().broadcastChange("com.solrebex.content.EDITS_SUCCESS_APPLYLOCAL", tag, editOperation.mCityID);
			}
			// With sync on, no refetch happens here; refetching is left to onReportSuccess, whose
			// default calls refetch.
			if ( !mContentManager.isSyncEnabled(cityID, true) && (options & REFETCH) == REFETCH ) {
				editOperation.refetch(mContentManager, null, null);
			}
			mToBeReported.add(editOperation);
		}
		// Reporting takes precedence over serializing, so nothing is written when a report is
		// sent. When neither branch runs, the operations stay in mToBeReported for a later call.
		// Example: SERIALIZE_AND_REPORT with sync off writes the file.
		if ((options & REPORT_TO_SERVER) == REPORT_TO_SERVER && mContentManager.isSyncEnabled(cityID, true) ) {
			reportBatchToServer(null, userID, tag);
		} else if ((options & SERIALIZE) == SERIALIZE) {
			// Writes the whole mToBeReported list, including operations left from earlier calls,
			// and replaces the previous file content.
			serializeOperations(mContext, userID + POSTFIX, mToBeReported);
		}
	}

	/**
	 * Walks from the end so each operation compacts only those before it. Example: with five
	 * operations where index 4 removes two, i drops to 2 and the loop's decrement makes it 1. The
	 * compacting operation now sits at 2, so indices 1 and 0 are visited next.
	 */
	static int compactOperations(List<EditOperation> operations) {
		int count = 0;
		for (int i = operations.size() - 1; i >= 0; i--) {
			Utils.d(TAG, "compacting operation " + i + " of " + operations.size());
			EditOperation operation = operations.get(i);
			int removed = operation.compactOperations(operations, i);
			Utils.d(TAG, "compacted " + removed + " " + operation.getUrl() + " operations");
			// skip past the preceding operations that were removed
			i = i - removed;
			count += removed;
		}
		return count;
	}

	void reportBatchToServer(String fileName, String userID, String tag) {

		compactOperations(mToBeReported);
		Map<String, List<EditOperation>> cityOperationMap = new HashMap<String, List<EditOperation>>();
		Map<String, List<EditOperation>> nonBatchCityOperationMap = new HashMap<String, List<EditOperation>>();
		for (EditOperation operation : mToBeReported) {
			// getRunnable is called here only to sort operations; a new runnable is obtained again
			// when one is submitted below.
			Runnable runnableTask = operation.getRunnable(mContext, fileName, tag);
			if( runnableTask != null ) {
				List<EditOperation> operations = nonBatchCityOperationMap.get(operation.mCityID);
				if (operations == null) {
					operations = new ArrayList<EditOperation>();
					nonBatchCityOperationMap.put(operation.mCityID, operations);
				}
				operations.add(operation);
			}
			else {
				List<EditOperation> operations = cityOperationMap.get(operation.mCityID);
				if (operations == null) {
					operations = new ArrayList<EditOperation>();
					cityOperationMap.put(operation.mCityID, operations);
				}
				operations.add(operation);
			}
		}

		// Each city with batch operations gets one POST of a JSON array to the batch URL, with the
		// city as a query parameter.
		for (Map.Entry<String, List<EditOperation>> cityEntry : cityOperationMap.entrySet()) {
			String cityID = cityEntry.getKey();		
			mContentManager.getCacheManager().broadcastChange("com.solrebex.content.CITY_EDITS_STARTED", cityID);
			List<EditOperation> operations = cityEntry.getValue();
			// null when the city has no non-batch operations.
			List<EditOperation> nonBatchOperations = nonBatchCityOperationMap.get(cityID);
			String content = getBatchContent(operations);
			HttpEntity entity = null;
			try {
				entity = new ByteArrayEntity(content.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
				StayApiBase.postWithFacebookToken(mContext, StayApiBase.STAY_API_BATCH_URL + "?city=" + cityID, entity, "application/json", new EditBatchResponseHandler(operations, tag, mContext, fileName, cityID, nonBatchOperations));
				// Removing the city keeps the loop below from also running its non-batch
				// operations.
				nonBatchCityOperationMap.remove(cityID);
		}

		// cities without batch operations still need their non-batch operations run
		for (Map.Entry<String, List<EditOperation>> cityEntry : nonBatchCityOperationMap.entrySet()) {
			for (EditOperation operation : cityEntry.getValue()) {
				  Runnable runnableTask = operation.getRunnable(mContext, fileName, tag);
				  if( runnableTask != null ) {
					  mSingleThreadExecutor.submit(runnableTask);
				  }			 
			}
		}
		
		// The queue is emptied before any reply arrives; the per-city lists given to the handlers
		// still hold the operations.
		this.mToBeReported.clear();
	}

	/**
	 * Stores the list with Java serialization in the app's private file, replacing earlier
	 * content; errors are printed and not rethrown.
	 */
	public static void serializeOperations(Context context, String fileName, List<EditOperation> operations) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(operations);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * A missing or unreadable file gives an empty list instead of an exception.
	 */
	private static List<EditOperation> deserializeOperations(Context context, String fileName) {
		List<EditOperation> operations = new ArrayList<EditOperation>();
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			operations = (List<EditOperation>) ois.readObject();
		}catch (FileNotFoundException e) {
			// no stored operations
		}		catch (IOException e) {
			e.printStackTrace();
		} 
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return operations;
	}

	/**
	 * Reads the whole file just to test whether the queue is non-empty; a null context returns
	 * false before any read.
	 */
	public synchronized static  boolean hasOperations(Context context, String userID) {
		String fileName = userID + POSTFIX;
		return context != null && deserializeOperations(context, fileName).size() > 0;
	}

	/**
	 * Testing hooks expose serialization, compaction and clearing of the queues directly.
	 */
	public void testingSerializeOperations(String fileName) {
		serializeOperations(mContext, fileName, mToBeReported);
	}

	public void testingDeserializeOperations(String fileName) {
		mToBeReported = deserializeOperations(mContext, fileName);
	}

	public void testingClear() {
		mToBeApplied.clear();
		mToBeReported.clear();
	}

	public static int testingCompactOperations(List<EditOperation> operations) {
		return compactOperations(operations);
	}
}
