/*
 * Stand-in for com.appsflyer.AppsFlyerLib of the AppsFlyer SDK, an install-attribution (advertising)
 * service that is not rebuilt here. There is no attribution service to ask, so no conversion data ever
 * arrives and a registered listener is not called.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        // nothing to listen to: conversion data would come from the attribution service
    }
}
