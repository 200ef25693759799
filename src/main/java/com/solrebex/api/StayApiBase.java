package com.solrebex.api;

import android.content.Context;

import com.facebook.AccessToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Base of the Stay API calls: one async client whose session cookie is kept by PersistentCookieStore,
 * and the endpoint URLs, all built from the API root that StayApplication reads from its settings.
 */
public class StayApiBase
{
	public static String STAY_API_CATEGORY_URL, STAY_API_CITY_URL, STAY_API_DISCOVER_URL, STAY_API_FIND_URL,
			STAY_API_GUIDE_URL, STAY_API_IMAGE_URL, STAY_API_INFO_URL, STAY_API_INVITE_URL, STAY_API_PARTNERS_URL,
			STAY_API_PLACE_URL, STAY_API_RATING_URL, STAY_API_SEARCH_URL, STAY_API_SESSION_URL, STAY_API_SUGGEST_URL,
			STAY_API_USER_URL, STAY_API_BATCH_URL, STAY_SCALEIMAGE_URL;
	/** Domain plus path of the session cookie. */
	public static String STAY_COOKIE_JAR;

	private static AsyncHttpClient sClient;

	/**
	 * @param apiRoot the API root, ending in "/"
	 * @param cookieDomain the domain of the session cookie, whose path is "/"
	 */
	public static void initialize(Context context, String apiRoot, String cookieDomain)
	{
		STAY_API_CATEGORY_URL = apiRoot + "category";
		STAY_API_CITY_URL = apiRoot + "city";
		STAY_API_DISCOVER_URL = apiRoot + "discover";
		STAY_API_FIND_URL = apiRoot + "find";
		STAY_API_GUIDE_URL = apiRoot + "guide";
		STAY_API_IMAGE_URL = apiRoot + "image";
		STAY_API_INFO_URL = apiRoot + "info";
		STAY_API_INVITE_URL = apiRoot + "invite";
		STAY_API_PARTNERS_URL = apiRoot + "partners";
		STAY_API_PLACE_URL = apiRoot + "place";
		STAY_API_RATING_URL = apiRoot + "rating";
		STAY_API_SEARCH_URL = apiRoot + "search";
		STAY_API_SESSION_URL = apiRoot + "session";
		STAY_API_SUGGEST_URL = apiRoot + "suggest";
		STAY_API_USER_URL = apiRoot + "user";
		STAY_API_BATCH_URL = apiRoot + "batch";
		STAY_SCALEIMAGE_URL = apiRoot + "scaleimage/";
		STAY_COOKIE_JAR = cookieDomain + "/";
		sClient = new AsyncHttpClient()
		{
			/** Each request goes out with the cookies that stood when it was queued (a logout clears them right after). */
			@Override
			protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
					String contentType, AsyncHttpResponseHandler responseHandler, Context requestContext)
			{
				final List<Cookie> queued = new PersistentCookieStore(context).getCookies();
				HttpContext requestHttpContext = new BasicHttpContext(httpContext);
				requestHttpContext.setAttribute(ClientContext.COOKIE_STORE, new StoredCookies(context)
				{
					@Override
					public synchronized List<Cookie> getCookies()
					{
						return queued;
					}
				});
				super.sendRequest(client, requestHttpContext, uriRequest, contentType, responseHandler, requestContext);
			}
		};
		sClient.setCookieStore(new StoredCookies(context));
	}

	/**
	 * The cookies as the app's PersistentCookieStore holds them right now: each call reads and writes the
	 * stored cookies, so a login or logout made through another PersistentCookieStore counts at once (the
	 * async client sends those of the moment a request was queued).
	 */
	static class StoredCookies implements CookieStore
	{
		private final Context mContext;

		StoredCookies(Context context)
		{
			mContext = context.getApplicationContext();
		}

		@Override
		public synchronized void addCookie(Cookie cookie)
		{
			new PersistentCookieStore(mContext).addCookie(cookie);
		}

		@Override
		public synchronized List<Cookie> getCookies()
		{
			return new PersistentCookieStore(mContext).getCookies();
		}

		@Override
		public synchronized boolean clearExpired(Date date)
		{
			return new PersistentCookieStore(mContext).clearExpired(date);
		}

		@Override
		public synchronized void clear()
		{
			new PersistentCookieStore(mContext).clear();
		}
	}

	public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{
		sClient.get(context, url, params, responseHandler);
	}

	public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{
		sClient.post(context, url, params, responseHandler);
	}

	/**
	 * Posts the entity with the session cookie, adding the Facebook access token for a Facebook session.
	 */
	public static void postWithFacebookToken(Context context, String url, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler)
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired())
		{
			try
			{
				url += (url.indexOf('?') < 0 ? "?" : "&") + "facebook_access_token=" + URLEncoder.encode(token.getToken(), "UTF-8");
			}
			catch (IOException e)
			{
			}
		}
		sClient.post(context, url, entity, contentType, responseHandler);
	}

	public static void cancelRequests(Context context)
	{
		sClient.cancelRequests(context, true);
	}

	/**
	 * Blocking client for the downloader. It sends the same session cookie as the async client and
	 * throws an HttpResponseException for any status of 300 or more.
	 */
	public static class DefaultHttp
	{
		private final DefaultHttpClient mClient;
		private volatile HttpRequestBase mRequest;

		public DefaultHttp(Context context)
		{
			PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
			connectionManager.setDefaultMaxPerRoute(10);
			mClient = new DefaultHttpClient(connectionManager);
			mClient.setCookieStore(new StoredCookies(context));
		}

		public HttpEntity get(String url, List<NameValuePair> params) throws ClientProtocolException, IOException
		{
			return execute(new HttpGet(params == null ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8")));
		}

		public HttpEntity post(String url, List<NameValuePair> params) throws ClientProtocolException, IOException
		{
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return execute(post);
		}

		private HttpEntity execute(HttpRequestBase request) throws IOException
		{
			mRequest = request;
			HttpResponse response = mClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300)
			{
				EntityUtils.consume(response.getEntity());
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			return response.getEntity();
		}

		public void abort()
		{
			HttpRequestBase request = mRequest;
			if (request != null)
			{
				request.abort();
			}
		}

		public void close()
		{
			mClient.getConnectionManager().shutdown();
		}

		public HttpClient getAndroidHttpClient()
		{
			return mClient;
		}
	}
}
