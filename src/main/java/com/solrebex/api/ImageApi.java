/*
 * Builds image requests for one URL: uploads and removals go through the inherited post helper,
 * and lookups go through get.
 */
package com.solrebex.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageApi extends StayApiBase
{

	public static void uploadImage(Context context, String id, String type, String url, String action, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", action);
		params.put("ObjectID", id);
		params.put("ObjectType", type);
		if (url != null)
		{
			// A url that starts with http in any case, so https as well, is sent as a remote
			// address; anything else is read as a local file path.
			if (url.toLowerCase().startsWith("http"))
			{
				params.put("ImageUploadURL", url);
			}
			else
			{
				try
				{
					File file = new File(url);
					// If the file is missing, the exception is swallowed and the request still
					// posts with only the Action and object fields.
					params.put("ImageUpload", file);
				}
				catch (FileNotFoundException e)
				{
					// the image is sent without the file
				}
			}
		}
		post(context, STAY_API_IMAGE_URL, params, responseHandler);
	}

	public static void removeImage(Context context, String id, boolean isTempId, String action, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("Action", action);
		// Exactly one of TempID or ID carries the id, and isTempId picks which.
		if (isTempId)
		{
			params.put("TempID", id);
		}
		else
		{
			params.put("ID", id);
		}
		post(context, STAY_API_IMAGE_URL, params, responseHandler);

	}

	public static void getImageInfo(String id, String type, Context context, AsyncHttpResponseHandler responseHandler)
	{
		RequestParams params = new RequestParams();
		params.put("ObjectID", id);
		params.put("ObjectType", type);
		get(context, STAY_API_IMAGE_URL, params, responseHandler);
	}
}
