/*
 * Failover wrapper that forwards each call to one of two FIServerWrapper delegates, starting with
 * the primary. The four request methods report each outcome to recordResponseCode, which counts
 * consecutive failures and swaps the active delegate. URL, domain and login helpers simply use
 * whichever delegate is active. Timeouts are set on both delegates, so a swap keeps the setting.
 */
package com.obnolin.mapkit.serverwrappers;

import fim.io.http.HttpResponse;

import java.io.IOException;

import unnamed.LogFacade;

public class FIDualServer extends FIServerWrapper {
	
	private FIServerWrapper primary;
	private FIServerWrapper secondary;
	private FIServerWrapper active;
	private int failCount;
	private int swapCount;
	
	public FIDualServer(FIServerWrapper primary, FIServerWrapper secondary) {
		// There is no base URL of its own; getServerUrl and isServiceDomain defer to the active
		// delegate.
		super(null);
		this.primary = primary;
		this.secondary = secondary;
		active = primary;
		failCount = 0;
		swapCount = 0;
	}

	@Override
	public long getConnectionTimeout() {
		return active.getConnectionTimeout();
	}
	
	@Override
	public void setConnectionTimeout(long tmt) {
		// The base constructor calls this override before primary and secondary are assigned, so
		// both are null at that point and these checks skip them.
		if (primary != null)
			primary.setConnectionTimeout(tmt);
		if (secondary != null)
			secondary.setConnectionTimeout(tmt);
	}

	@Override
	public String getServerUrl() {
		return active.getServerUrl();
	}

	@Override
	public boolean isServiceDomain(String url) {
		return active.isServiceDomain(url);
	}

	@Override
	public HttpResponse performHttpGet(String url) throws SecurityException, IOException {
		try {
			HttpResponse d = active.performHttpGet(url);
			// Any non-2xx code counts as a failure, even though the response is still returned to
			// the caller.
			recordResponseCode(d.responseCode);
			return d;
		} catch (SecurityException se) {
			recordResponseCode(-1);
			throw se;
		} catch (IOException se) {
			recordResponseCode(-1);
			throw se;
		} 
	}

	@Override
	public HttpResponse dataFromService(String service) throws SecurityException, IOException {
		try {
			HttpResponse d = active.dataFromService(service);
			recordResponseCode(d.responseCode);
			return d;
		} catch (SecurityException se) {
			recordResponseCode(-1);
			throw se;
		} catch (IOException se) {
			recordResponseCode(-1);
			throw se;
		}
	}

	@Override
	public String stringFromService(String service) throws SecurityException, IOException {
	    try {
	        String d = active.stringFromService(service);
	        // Only text comes back here, so a success is recorded as 200.
	        recordResponseCode(200);
	        return d;
	    } catch (SecurityException se) {
	        recordResponseCode(-1);
	        throw se;
	    } catch (IOException se) {
	        recordResponseCode(-1);
	        throw se;
	    }
	}

	@Override
	public String urlFromService(String service) {
		return active.urlFromService(service);
	}

	@Override
	public String applyLoginInfo(String url) {
		return active.applyLoginInfo(url);
	}

	@Override
	public boolean hasLoginInfo(String url) {
		return active.hasLoginInfo(url);
	}
	
	
	private void recordResponseCode(int rc) {
		// update fail counter, or zero if ok
		if (rc >= 200 && rc < 300) {
			failCount = 0;
		} else {
			failCount++;
		}
		// Example: five consecutive failed requests on the primary switch to the secondary, while
		// a single 2xx reply resets the count.
		boolean toSwap = (failCount >= 5);
		
		// if active is secondary, go back to primary after enough requests or failures
		if (active == secondary) {
			// On the secondary every request counts, successful or not, so the tenth request there
			// returns to the primary even with no failures.
			swapCount++;
			toSwap = toSwap || (swapCount >= 10);
			if (toSwap) {
				LogFacade.log("DualServer swapping to main server");
				active = primary;
				failCount = 0;
			}
		} else {
			swapCount = 0;
			if (toSwap) {
				LogFacade.log("DualServer swapping to backup server");
				active = secondary;
				failCount = 0;
			}
		}
	}

}
