/*
 * Base for server wrappers. dataFromService joins the base URL with a service name, appends lang,
 * locale and version, lets the subclass add login parameters through applyLoginInfo, then fetches
 * through Platform storage's httpGet. stringFromService builds a String from the response bytes.
 * sortQueryParams gives subclasses a stable parameter order to sign.
 */
package com.obnolin.mapkit.serverwrappers;

import fim.io.http.HttpResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import unnamed.Platform;
import unnamed.UrlEncoder;

public abstract class FIServerWrapper {
	
	public static final long DEFAULT_CONNECTION_TIMEOUT = 60000;
	
	private String baseServer;
	private long timeout;
	
	protected String language;
	protected String country;
	protected String clientVersion;
	
	public abstract boolean hasLoginInfo(String url);
	public abstract String applyLoginInfo(String url);
	
	public FIServerWrapper(String baseServerUrl) {
		baseServer = baseServerUrl;
		language = "en";
		// Language is fixed at en, while the country comes from the device's default locale.
		country = Locale.getDefault().getCountry();
		clientVersion = Platform.getAppName();
		clientVersion = UrlEncoder.encode(clientVersion);
		setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
	}
	
	public long getConnectionTimeout() {
		return timeout;
	}
	
	public void setConnectionTimeout(long tmt) {
		timeout = tmt;
	}
	
	public String getServerUrl() {
		return baseServer;
	}
	
	public boolean isServiceDomain(String url) {
		return url.startsWith(baseServer);
	}

	public HttpResponse performHttpGet(String urlToUse) throws SecurityException, IOException {
		return Platform.getStorage()
			.httpGet(urlToUse);
	}
	
	public HttpResponse dataFromService(String serviceName) throws SecurityException, IOException {
		String url = appendCommonParams( urlFromService(serviceName) );
		return performHttpGet(url);
	}
	
	public String stringFromService(String serviceName) throws SecurityException, IOException {
	    return new String(dataFromService(serviceName).content);
	}

	public String urlFromService(String serviceName) {
		return baseServer + serviceName;
	}
	
	private String appendCommonParams(String url) {
		char addChar = (url.indexOf('?') != -1) ? '&' : '?';
		String urlToUse = url + addChar;
		urlToUse += "lang="+language+"&locale="+country+"&version="+clientVersion;
		urlToUse = applyLoginInfo(urlToUse);
		return urlToUse;
	}
	
	protected String sortQueryParams(String uqs) {

		String sortStr = uqs;
		// Expects a non-empty query. Parameters are sorted as whole key=value strings, e.g.
		// ?b=2&a=1 becomes ?a=1&b=2.
		if (sortStr.charAt(0) == '?') {
			sortStr = sortStr.substring(1);
		}
		String[] params = sortStr.split("&");
		Arrays.sort(params);
		String qs = "?";
		qs += params[0];
		for (int i=1; i<params.length; i++) {
			qs += "&"+params[i]+"";
		}
		return qs;

	}
	
}
