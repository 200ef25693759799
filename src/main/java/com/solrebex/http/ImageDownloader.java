package com.solrebex.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

import it.sephiroth.android.library.picasso.Picasso;

/**
 * Loads images into views: from the downloaded local file when there is one, else from the URL (from the
 * disk cache only when the network is not allowed). Requests are tagged with the package name so that
 * scrolling lists can pause them.
 */
public class ImageDownloader
{
	private static LruCache sMemoryCache;
	private final Context mContext;

	/**
	 * One image request; the fields left unset keep their defaults.
	 */
	public static class Download
	{
		final ImageView imageView;
		final String url;
		public Drawable placeholderDrawable;
		public int width = -1, height = -1;
		public boolean networkAllowed = true;
		public int roundCornerRadius = 0;
		public String localFile;

		public Download(ImageView imageView, String url)
		{
			this.imageView = imageView;
			this.url = url;
		}
	}

	public ImageDownloader(Context context)
	{
		mContext = context.getApplicationContext();
		if (sMemoryCache == null)
		{
			sMemoryCache = new LruCache(mContext);
			com.squareup.picasso.Picasso.setSingletonInstance(
					new com.squareup.picasso.Picasso.Builder(mContext).memoryCache(sMemoryCache).build());
		}
	}

	public static Picasso picasso(Context context)
	{
		return Picasso.with(context);
	}

	public void clearCache()
	{
		sMemoryCache.clear();
	}

	/**
	 * @param fade whether the image fades in
	 * @param placeholderResID shown while loading, and on error unless errorResID is set; 0 or -1 for none
	 * @param errorResID shown when the image can not be had, 0 for the placeholder
	 * @param width target width, or -1 to keep the image's
	 * @param height target height, or -1 to follow the width
	 * @param skipMemoryCache whether the memory cache is bypassed
	 */
	public void download(String url, ImageView imageView, boolean fade, int placeholderResID, int errorResID,
			String localFile, int width, int height, boolean networkAllowed, boolean skipMemoryCache)
	{
		RequestCreator request = request(url, localFile, networkAllowed, width, height);
		if (placeholderResID > 0)
		{
			request.placeholder(placeholderResID);
		}
		if (errorResID > 0 || placeholderResID > 0)
		{
			request.error(errorResID > 0 ? errorResID : placeholderResID);
		}
		if (!fade)
		{
			request.noFade();
		}
		if (skipMemoryCache)
		{
			request.skipMemoryCache();
		}
		request.into(imageView);
	}

	public void download(Download download)
	{
		RequestCreator request = request(download.url, download.localFile, download.networkAllowed, download.width,
				download.height);
		if (download.placeholderDrawable != null)
		{
			request.placeholder(download.placeholderDrawable).error(download.placeholderDrawable);
		}
		if (download.roundCornerRadius > 0)
		{
			request.transform(new RoundCorners(download.roundCornerRadius));
		}
		request.into(download.imageView);
	}

	private RequestCreator request(String url, String localFile, boolean networkAllowed, int width, int height)
	{
		com.squareup.picasso.Picasso picasso = com.squareup.picasso.Picasso.with(mContext);
		RequestCreator request;
		if (localFile != null && localFile.length() > 0 && new File(localFile).isFile())
		{
			request = picasso.load(new File(localFile));
		}
		else
		{
			request = picasso.load(url == null || url.length() == 0 ? null : url);
			if (!networkAllowed)
			{
				request.networkPolicy(NetworkPolicy.OFFLINE);
			}
		}
		if (width > 0 || height > 0)
		{
			request.resize(Math.max(width, 0), Math.max(height, 0));
			if (width > 0 && height > 0)
			{
				request.centerCrop();
			}
		}
		return request.tag(mContext.getPackageName());
	}

	/**
	 * Draws the image with rounded corners.
	 */
	static class RoundCorners implements Transformation
	{
		private final int mRadius;

		RoundCorners(int radius)
		{
			mRadius = radius;
		}

		@Override
		public Bitmap transform(Bitmap source)
		{
			Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), mRadius, mRadius, paint);
			source.recycle();
			return output;
		}

		@Override
		public String key()
		{
			return "round" + mRadius;
		}
	}
}
