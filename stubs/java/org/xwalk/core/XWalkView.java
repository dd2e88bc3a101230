/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), a renderer that is not rebuilt here:
 * XWalkView is the platform's WebView, and its resource client is reached through a WebViewClient.
 */
package org.xwalk.core;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class XWalkView extends WebView {
    public XWalkView(Context context) {
        super(context);
    }

    public void setResourceClient(final XWalkResourceClient client) {
        // In this stub the resource client is installed through setWebViewClient, so a later
        // setWebViewClient call on this view replaces the bridge, and interception and certificate
        // errors then no longer reach the resource client.
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
                return client.shouldInterceptLoadRequest(XWalkView.this, new XWalkWebResourceRequest() {
                    public Uri getUrl() { return request.getUrl(); }
                    public String getMethod() { return request.getMethod(); }
                    public Map<String, String> getRequestHeaders() { return request.getRequestHeaders(); }
                });
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                client.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
                    public void onReceiveValue(Boolean proceed) {
                        if (proceed) handler.proceed();
                        else handler.cancel();
                    }
                }, error);
            }
        });
    }

    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
        }
    }

    public void onDestroy() {
        destroy();
    }
}
