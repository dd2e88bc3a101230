/*
 * Takes the WebViewClient attached to the player view for a chosen user agent and calls it
 * directly. onReceivedSslError gets hand-built certificates, and shouldInterceptRequest gets
 * hand-built GET requests. Requests reach either an in-process HttpServer that records Referer
 * headers or a ScriptedHttpsServer on a free port. A null result from shouldInterceptRequest means
 * the client leaves the request to the view.
 */
package com.brivira.breezeplayer2;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the player views' clients do with the page's requests and certificate errors. */
public class WebRulesTest extends PlayerTest {
    private WebView view;

    /**
     * Starts a fresh activity on each call and keeps its view in the field, since later client
     * calls need it.
     */
    private WebViewClient client(String userAgent) throws Exception {
        view = (WebView) shown(start(REGISTERED, userAgent));
        return shadowOf(view).getWebViewClient();
    }

    /**
     * Headers come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException when
     * the last name has no value.
     */
    private static WebResourceRequest get(final String url, final String... headers) {
        final Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return map; }
        };
    }

    /**
     * Records which of proceed or cancel the client called; it stays null if neither was called.
     */
    private static class Handler extends SslErrorHandler {
        Boolean proceeded;
        @Override public void proceed() { proceeded = true; }
        @Override public void cancel() { proceeded = false; }
    }

    private Boolean sslError(WebViewClient client, String issuer, String url) {
        Handler handler = new Handler();
        // Only the issued-to and issued-by names are filled; tests vary the issuer CN and the URL.
        SslCertificate certificate = new SslCertificate("player", "CN=" + issuer, "", "");
        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, url));
        return handler.proceeded;
    }

    @Test
    public void xwalkAcceptsLocalhostAndRefusesTheServiceIssuer() throws Exception {
        WebViewClient client = client(OLD_CHROME);
        // A mixed-case LocalHost issuer on a localhost URL is accepted. A localhost issuer on a
        // remote host is refused, and so is the service's own issuer name.
        assertTrue(sslError(client, "LocalHost", "https://localhost:8443/"));
        assertFalse(sslError(client, "localhost", "https://demo.player-host.example/"));
        assertFalse(sslError(client, "breezedigitalsignage", "https://demo.player-host.example/"));
    }

    /** A plain server whose path names youtube.com; it keeps the Referer of each request. */
    private static HttpServer youtube(List<String> referers) throws Exception {
        // Port 0 on the loopback address lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            referers.add(exchange.getRequestHeaders().getFirst("Referer"));
            byte[] body = "video".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void youtubeGetsTheNewReferer(String userAgent) throws Exception {
        List<String> referers = new ArrayList<>();
        HttpServer server = youtube(referers);
        try {
            // youtube.com appears only in the path, so a rule that matches the URL text applies
            // while the request still reaches the local server.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/www.youtube.com/embed/x";
            // The request carries the page's asset Referer, but the server must record the
            // rewritten one. The body and a mime type without its charset must come back through
            // the client.
            WebResourceResponse response = client(userAgent).shouldInterceptRequest(view, get(url, "Referer", "file:///android_asset/index.html"));
            assertEquals("video", IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
            assertEquals("text/plain", response.getMimeType());
            assertEquals("https://example.com", referers.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void xwalkFetchesYoutubeWithTheNewReferer() throws Exception {
        youtubeGetsTheNewReferer(OLD_CHROME);
    }

    @Test
    public void webViewFetchesYoutubeWithTheNewReferer() throws Exception {
        youtubeGetsTheNewReferer(NEW_CHROME);
    }

    @Test
    public void webViewServesFilesWithCors() throws Exception {
        File file = new File(app.getCacheDir(), "clip.txt");
        FileUtils.write(file, "clip", StandardCharsets.UTF_8);
        WebViewClient client = client(NEW_CHROME);
        // A file URL in the cache folder is answered with the file's bytes and a wildcard CORS
        // header. A missing file returns null.
        WebResourceResponse response = client.shouldInterceptRequest(view, get("file://" + file.getPath()));
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("clip", IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
        assertNull(client.shouldInterceptRequest(view, get("file://" + file.getPath() + ".missing")));
    }

    private static int freePort() throws Exception {
        // Binding port 0 learns a free port; the socket closes before the scripted server binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void webViewProxiesHttpsWithoutContentSecurityPolicy() throws Exception {
        int port = freePort();
        // The client must drop Content-Security-Policy and pass other headers on. The assertions
        // look headers up under lower-case names.
        Process server = scriptedServer(port, "200", "page", "Content-Security-Policy: default-src 'none'", "X-Kept: yes");
        try {
            WebResourceResponse response = client(NEW_CHROME).shouldInterceptRequest(view, get("https://demo.player-host.example:" + port + "/page"));
            assertEquals(200, response.getStatusCode());
            assertFalse(response.getResponseHeaders().containsKey("content-security-policy"));
            assertEquals("yes", response.getResponseHeaders().get("x-kept"));
            assertEquals("page", IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void webViewLeavesRangeRequestsAndEmptyBodiesToTheView() throws Exception {
        int port = freePort();
        // With an empty body the server sends headers only. The client must return null for that
        // and for any Range request.
        Process server = scriptedServer(port, "200", "");
        try {
            WebViewClient client = client(NEW_CHROME);
            String url = "https://demo.player-host.example:" + port + "/empty";
            assertNull(client.shouldInterceptRequest(view, get(url)));
            assertNull(client.shouldInterceptRequest(view, get(url, "Range", "bytes=0-")));
        } finally {
            server.destroy();
        }
    }
}
