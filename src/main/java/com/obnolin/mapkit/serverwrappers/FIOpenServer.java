/*
 * Open wrapper that appends the URL-encoded device id as u without any signature, and treats every
 * URL as already logged in.
 */
package com.obnolin.mapkit.serverwrappers;

import unnamed.Platform;
import unnamed.UrlEncoder;

public class FIOpenServer extends FIServerWrapper {

	public FIOpenServer(String baseServerUrl) {
		super(baseServerUrl);
	}

	@Override
	public String applyLoginInfo(String url) {
		return url + "&u=" + UrlEncoder.encode( Platform.getDeviceId() );
	}

	@Override
	public boolean hasLoginInfo(String url) {
		return true;
	}

}
