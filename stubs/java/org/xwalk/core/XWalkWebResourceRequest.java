/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), a renderer that is not rebuilt here:
 * XWalkView is the platform's WebView, and its resource client is reached through a WebViewClient.
 */
package org.xwalk.core;

import android.net.Uri;

import java.util.Map;

public interface XWalkWebResourceRequest {
    Uri getUrl();

    String getMethod();

    Map<String, String> getRequestHeaders();
}
