/*
 * Serves one fixed HTTPS answer to every request, then exits after five minutes. The arguments are
 * the folder holding service.p12, the port, the status, the body and any number of headers. The
 * key store supplies the server key for the TLS context. Each exchange drains the request and
 * writes the same bytes back.
 */
package com.brivira.breezeplayer2;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A test's own HTTPS server, run as a process of its own with the stand-ins' certificate: it
 * answers every request with the given status, body and "Name: value" headers.
 */
public class ScriptedHttpsServer {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(args[0], "service.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        byte[] body = args[3].getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            for (int i = 4; i < args.length; i++) {
                // The limit of 2 splits only at the first ": ", so a header value may itself
                // contain a colon.
                String[] header = args[i].split(": ", 2);
                exchange.getResponseHeaders().add(header[0], header[1]);
            }
            // A length of -1 tells the server to send no body, so an empty body argument gives a
            // header-only answer.
            exchange.sendResponseHeaders(Integer.parseInt(args[2]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Caps the process at five minutes even when a test never destroys it.
        TimeUnit.MINUTES.sleep(5);
        System.exit(0);
    }
}
