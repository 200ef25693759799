/*
 * Base for the content handlers: holds a weak reference to the ContentManager and turns an HTTP
 * failure into the subclass's own failure handling plus a general broadcast.
 */
package com.solrebex.content;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.WeakReference;

import org.apache.http.client.HttpResponseException;

class ContentResponseHandler extends AsyncHttpResponseHandler {
    final WeakReference<ContentManager> mContentManager;
    ContentResponseHandler(WeakReference<ContentManager> m) {
        this.mContentManager = m;
    }

    @Override
    public void onFailure(Throwable e, String response) {
        // The subclass's onFailure(Throwable) runs first. Then a 401 broadcasts
        // UNAUTHORIZED_ACCESS, a 404 broadcasts nothing more, and any other failure broadcasts
        // NETWORK_ERROR.
        onFailure(e);
        //Broadcast to content network errors
        if (null != e && e instanceof HttpResponseException) {
            if (((HttpResponseException) e).getStatusCode() == 401) {
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.UNAUTHORIZED_ACCESS", null);
                return;
            }
            if (((HttpResponseException) e).getStatusCode() == 404) {
                return;
            }
        }

        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.NETWORK_ERROR", null);
    }
}
