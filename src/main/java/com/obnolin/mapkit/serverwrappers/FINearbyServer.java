/*
 * Server wrapper that signs requests with a per-device account it creates itself. The constructor
 * loads a username and password from storage preferences keyed by server URL. If either is blank,
 * it registers through a GET to RegisterUser, reads both values from the XML reply and stores
 * them. applyLoginInfo sorts the query, signs it with the password and appends u and h. A 403 on
 * any other request triggers re-registration, but the failed response is still returned.
 */
package com.obnolin.mapkit.serverwrappers;

import fim.io.http.HttpResponse;

import java.io.IOException;

import unnamed.LogFacade;
import unnamed.Platform;
import unnamed.UrlEncoder;
import unnamed.XmlTagReader;

public class FINearbyServer extends FIServerWrapper {
	
	private String userName;
	private String password;
	
	public FINearbyServer(String baseUrl) {
		super(baseUrl);
		if (!loadStoredCredentials()) {
			registerNewUser();
		}
	}
	
	private String buildRegistrationUrl() {
		// builds the registration query URL, signed with the encoded device id
		String id = Platform.getDeviceId();
		String pid = Platform.getPlatformName();
		id = UrlEncoder.encode(id);
		pid = UrlEncoder.encode(pid);
		String qs = "pid="+pid+"&uid="+id;
		// The signature is the checksum of the query string followed by the encoded device id.
		String h = RequestSigner.sign(qs+id);
		return getServerUrl()+"/inMAPNearBy/RegisterUser?"+qs+"&h="+h;
	}
	
	private void registerNewUser() {
		try {
			String regURL = buildRegistrationUrl();
			HttpResponse r = performHttpGet(regURL);
			// On a non-200 reply or a failed status, only a log line is written and the fields
			// keep whatever they held.
			if (r.responseCode != 200) {
				LogFacade.log("FINearbyServer RC while creating new user: "+ r.responseCode);
			} else {
				String ds = new String(r.content);
				XmlTagReader xtr = new XmlTagReader(ds);
				xtr.setInput("status");
				if (xtr.next().getContent().equals("failed")) {
					LogFacade.log("FINearbyServer creating new user: "+ds);
				} else {
					xtr.setInput("username");
					userName = xtr.next().getContent();
					xtr.setInput("password");
					password = xtr.next().getContent();
					// Credentials are stored only when both parsed values are non-blank.
					if (hasStoredCredentials())
						saveCredentials();
				}
			}
		} catch(Throwable th) {
			LogFacade.log("FINearbyServer creating new user: "+th.toString());
			// Any exception clears both fields.
			userName = null;
			password = null;
		}
	}

	private boolean hasStoredCredentials() {
		return ((userName != null) && (!userName.trim().equals("")))
				&&
		((password != null) && (!password.trim().equals("")));
	}
	
	private boolean loadStoredCredentials() {
		// The preference keys include the server URL, so each server keeps its own account.
		userName = Platform.getStorage()
			.getPreference("finbusr"+getServerUrl());
		password = Platform.getStorage()
			.getPreference("finbpwd"+getServerUrl());
		return hasStoredCredentials();
	}
	
	private boolean saveCredentials() {
		if (!hasStoredCredentials()) {
			return false;
		}
		
		Platform.getStorage()
			.putPreference("finbusr"+getServerUrl(), 
			  userName);
		Platform.getStorage()
			.putPreference("finbpwd"+getServerUrl(),
			  password);
		return true;
	}

	@Override
	public boolean hasLoginInfo(String url) {
		return (url.indexOf("u=") != -1)
				&&
				(url.indexOf("h=") != -1);
	}

	@Override
	public String applyLoginInfo(String url) {
		// The url must contain '?', which appendCommonParams guarantees. Example: host/x?b=2&a=1
		// becomes host/x?a=1&b=2&u=name&h=sign("a=1&b=2"+password).
		String resource = url.substring(0, url.indexOf('?'));
		
		String qs = sortQueryParams(url.substring(url.indexOf('?')));
		
		String rawFullUrl = qs.substring(1); // remove leading "?"
		String hash = RequestSigner.sign(rawFullUrl + password);
		return resource + qs + "&u=" + userName + "&h=" + hash;
	}

	@Override
	public HttpResponse performHttpGet(String url) throws SecurityException,
			IOException {
		HttpResponse d = super.performHttpGet(url);
		// The registration URL is excluded because registerNewUser calls this method, so a 403
		// from registration would otherwise recurse.
		if (d.responseCode == 403
				&& !url.startsWith(getServerUrl()+"/inMAPNearBy/RegisterUser?")) {
			registerNewUser();
		}
		return d;
	}

}
