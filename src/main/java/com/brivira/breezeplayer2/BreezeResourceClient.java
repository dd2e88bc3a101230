package com.brivira.breezeplayer2;

import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/** Override XWalkView ResourceClient.
 * Extends the default ResourceClient implementation with custom handling
 * of SSL errors and Youtube related requests.
 */
public class BreezeResourceClient extends XWalkResourceClient {
    private final String TAG;

    OkHttpClient client = BreezeHttps.getClient();


    public BreezeResourceClient(XWalkView view, String tag) {
        super(view);
        // The caller's log tag prefixes this client's own.
        TAG = tag + "ResourceClient";
    }

    @Override
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        Log.d(TAG, "SSL Error was received:");
        Log.d(TAG, error.toString());
        Log.d(TAG, "SSL certificate issued by cname: " + error.getCertificate().getIssuedBy().getCName());

        // Issuer common names are compared case-insensitively. Certificates issued by
        // breezedigitalsignage are always refused and never reach the default handler. A
        // certificate issued by localhost is accepted only for a page on localhost. Every other
        // error falls through to the superclass.
        if (error.getCertificate().getIssuedBy().getCName().equalsIgnoreCase("breezedigitalsignage")) {
            Log.d(TAG, "Unable to ignore SSL errors on *.breezedigitalsignage.com.");
            callback.onReceiveValue(false);
        }
        else if (error.getCertificate().getIssuedBy().getCName().equalsIgnoreCase("localhost")
                && "localhost".equalsIgnoreCase(Uri.parse(error.getUrl()).getHost())) {
            Log.d(TAG, "Accepting self-signed certificate for localhost, skipping certificate check.");
            callback.onReceiveValue(true);
        }
        else {
            Log.d(TAG, "Passing SSL error to the default handler.");
            super.onReceivedSslError(view, callback, error);
        }
    }

    /**
     * Fetches Youtube related GET requests directly with a modified Referer header,
     * then passes the response data back to the view.
     */
    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        String url = request.getUrl().toString();
        Log.d(TAG, "URL: " + url + " method: '" + request.getMethod());

        Response response = null;
        if (url.matches("https?:\\/\\/.*?(youtube|googlevideo|ytimg|google|googleusercontent|gstatic)\\.com.*") && request.getMethod().equals("GET")) {
            Log.d(TAG, "Youtube related URL. Modifying headers...");
            // The view's own request headers are reused, with only Referer replaced. They are sent
            // through the client from BreezeHttps.getClient().
            Map<String, String> h = request.getRequestHeaders();
            h.put("Referer", "https://example.com");
            Request newRequest = new Request.Builder()
                    .url(url)
                    .headers(Headers.of(h))
                    .build();
            try {
                response = client.newCall(newRequest).execute();
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
            // A failed fetch returns null, which leaves the request to the view's normal loading.
            if (response == null) return null;
            Log.d(TAG, "calling createXWalkWebResourceResponse");
            ResponseBody body = response.body();
            MediaType mediaType = body.contentType();
            // Content type parameters are split off the mime type. "text/html; charset=utf-8"
            // gives "text/html" and "UTF-8". A missing content type gives two empty strings.
            return createXWalkWebResourceResponse(
                    mediaType == null ? "" : mediaType.toString().split(";")[0],
                    mediaType != null && mediaType.charset() != null ? mediaType.charset().name() : "",
                    body.byteStream(),
                    response.code(),
                    response.message(),
                    toRegularMap(response.headers().toMultimap())
            );
        } else return super.shouldInterceptLoadRequest(view, request);
    }

    /*
     * Converts a Map<String, List<String>> to a Map<String, String>.
     */
    private Map<String, String> toRegularMap(Map<String, List<String>> multimap) {
        // Repeated headers are joined with commas, so two values "a=1" and "b=2" become "a=1,b=2".
        Map<String, String> regularMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : multimap.entrySet()) {
            regularMap.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
        }
        return regularMap;
    }
}
