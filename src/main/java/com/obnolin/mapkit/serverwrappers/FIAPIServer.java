package com.obnolin.mapkit.serverwrappers;

import android.content.Context;

/**
 * Wrapper that signs requests to the map API server with a key and a user id.
 */
public class FIAPIServer extends FIServerWrapper {

	private String key;
	private int userId;
	
	public static final String API_SERVER_MAP_PATH = "/map";
	public static final String API_SERVER_POI_PATH = "/poi";
	public static final String API_SERVER_RES_PATH = "/res/";
	
	/**
	 * The server address is the app setting map_server_url.
	 */
	public FIAPIServer(Context context, String key, int userId) {
		super(context.getString(context.getResources().getIdentifier("map_server_url", "string", context.getPackageName())));
		this.key = key;
		this.userId = userId;
	}

	@Override
	public String applyLoginInfo(String url) {
		String resource = url.substring(0, url.indexOf('?'));
		
		String qs = sortQueryParams(url.substring(url.indexOf('?')));
		
		String rawFullUrl = qs.substring(1); // remove leading "?"
		String hash = RequestSigner.sign(rawFullUrl + key);
		return resource + qs + "&u=" + userId + "&h=" + hash;
		
		
	}

	@Override
	public boolean hasLoginInfo(String url) {
		return (url.indexOf("u=") != -1
				&& url.indexOf("h=") != -1);
	}

}
