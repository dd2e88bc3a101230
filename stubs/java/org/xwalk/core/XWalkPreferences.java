/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), a renderer that is not rebuilt here:
 * XWalkView is the platform's WebView, and its resource client is reached through a WebViewClient.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Boolean> values = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
