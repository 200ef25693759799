/*
 * Stand-in for com.appsflyer.AppsFlyerConversionListener of the AppsFlyer SDK, an install-attribution
 * (advertising) service that is not rebuilt here: the callback interface the SDK would call with the
 * install and app-open attribution data.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
