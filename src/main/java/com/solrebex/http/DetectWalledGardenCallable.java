package com.solrebex.http;

import com.solrebex.api.StayApiBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Tells whether the network is a walled garden (a captive portal): the API's info call must answer
 * itself, so a redirect or any other answer than success means something in between caught the request.
 */
public class DetectWalledGardenCallable implements Callable<Boolean>
{
	private static final int TIMEOUT = 10000;

	@Override
	public Boolean call() throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(StayApiBase.STAY_API_INFO_URL).openConnection();
		try
		{
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			int status = connection.getResponseCode();
			return status < 200 || status >= 300;
		}
		finally
		{
			connection.disconnect();
		}
	}
}
