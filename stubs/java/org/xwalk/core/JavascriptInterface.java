/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), a renderer that is not rebuilt here:
 * XWalkView is the platform's WebView, and its resource client is reached through a WebViewClient.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
