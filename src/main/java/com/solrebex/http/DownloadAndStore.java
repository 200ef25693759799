/*
 * Each run fetches the URL with the client of the HttpThread it runs on. It makes one attempt plus
 * the set number of retries, pausing between attempts, and stops at the first success. isSuccess
 * reports the outcome once run has returned.
 */
package com.solrebex.http;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Downloads one URL into a file, retrying failed attempts. It runs on a thread of HttpThreadFactory,
 * whose HTTP client it uses. The file is written under a temporary name and renamed when complete.
 */
public class DownloadAndStore implements Runnable
{
	private static final String TAG = "DownloadAndStore";

	private final String mUrl;
	private final String mFilePath;
	/**
	 * With the defaults there is one attempt and no pause.
	 */
	private int mMaxRetries = 0;
	private long mRetryInterval = 0;
	private volatile boolean mSuccess = false;

	/**
	 * Makes threads that carry the HTTP client the downloads use.
	 */
	public static class HttpThreadFactory implements ThreadFactory
	{
		private final HttpClient mClient;

		public HttpThreadFactory(HttpClient client)
		{
			mClient = client;
		}

		@Override
		public Thread newThread(Runnable r)
		{
			return new HttpThread(r, mClient);
		}
	}

	static class HttpThread extends Thread
	{
		final HttpClient client;

		HttpThread(Runnable r, HttpClient client)
		{
			super(r);
			this.client = client;
		}
	}

	public DownloadAndStore(String url, String filePath)
	{
		mUrl = url;
		mFilePath = filePath;
	}

	public void setMaxRetries(int maxRetries)
	{
		mMaxRetries = maxRetries;
	}

	public void setRetryInterval(long retryInterval)
	{
		mRetryInterval = retryInterval;
	}

	public boolean isSuccess()
	{
		return mSuccess;
	}

	@Override
	public void run()
	{
		// run must execute on an HttpThread; on any other thread this cast fails.
		HttpClient client = ((HttpThread) Thread.currentThread()).client;
		// With three retries, up to four attempts are made; a bad status and an IOException both
		// lead to another attempt.
		for (int attempt = 0; attempt <= mMaxRetries && !mSuccess; attempt++)
		{
			if (attempt > 0)
			{
				try
				{
					Thread.sleep(mRetryInterval);
				}
				catch (InterruptedException e)
				{
					// An interrupt during the pause ends the download and leaves it unsuccessful.
					return;
				}
			}
			try
			{
				mSuccess = store(client);
			}
			catch (IOException e)
			{
				Log.w(TAG, "Download of " + mUrl + " failed: " + e);
			}
		}
	}

	private boolean store(HttpClient client) throws IOException
	{
		HttpResponse response = client.execute(new HttpGet(mUrl));
		HttpEntity entity = response.getEntity();
		// Consuming the entity releases the connection before the attempt counts as failed.
		if (response.getStatusLine().getStatusCode() >= 300 || entity == null)
		{
			EntityUtils.consume(entity);
			Log.w(TAG, "Download of " + mUrl + " answered " + response.getStatusLine());
			return false;
		}
		File file = new File(mFilePath);
		File partial = new File(mFilePath + ".part");
		InputStream in = entity.getContent();
		OutputStream out;
		try
		{
			out = new FileOutputStream(partial);
		}
		catch (IOException e)
		{
			// If the part file cannot be opened, the response stream is closed before the
			// exception is rethrown.
			in.close();
			throw e;
		}
		try
		{
			byte[] buffer = new byte[16 * 1024];
			int len;
			while ((len = in.read(buffer)) >= 0)
			{
				out.write(buffer, 0, len);
			}
		}
		finally
		{
			out.close();
			in.close();
		}
		// The old file is removed first so the rename can put the new one in its place, and the
		// rename's result becomes the attempt's result.
		file.delete();
		return partial.renameTo(file);
	}
}
