/*
 * Stand-in for the signage service (a server that commands players, not rebuilt here): a plain
 * HTTPS server on this machine that answers what the player asks and prints each request.
 *   POST /rest/registerplayer.php       success when "username password" is a line of DATA/accounts
 *   GET  /internal/getversion.php       the text of DATA/version
 *   GET  /internal/getandroidupdate.php the file DATA/update.apk
 *   GET  /get/androidwebview.php?apk=N  the file DATA/webview/N, 404 when there is none
 *   POST /rest/upload(thumbnail)screenshot.php  stores the multipart image in UPLOADS
 * Run: java -cp target/classes stubs.SignageService PORT DATA UPLOADS KEYSTORE.p12 (password changeit)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignageService {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    private final File data;
    private final File uploads;

    public SignageService(int port, File data, File uploads, File keyStore) throws Exception {
        this.data = data;
        this.uploads = uploads;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("[signage service stand-in] " + method + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        switch (method + " " + path) {
            case "POST /rest/registerplayer.php":
                Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
                String account = form.get("username") + " " + form.get("password");
                boolean known = Files.readAllLines(new File(data, "accounts").toPath()).contains(account);
                send(exchange, 200, (known ? "{\"success\":true}" : "{\"success\":false,\"error\":\"Invalid Login\"}").getBytes(StandardCharsets.UTF_8));
                break;
            case "GET /internal/getversion.php":
                sendFile(exchange, new File(data, "version"));
                break;
            case "GET /internal/getandroidupdate.php":
                sendFile(exchange, new File(data, "update.apk"));
                break;
            case "GET /get/androidwebview.php":
                String apk = query(exchange.getRequestURI().getRawQuery()).get("apk");
                sendFile(exchange, new File(new File(data, "webview"), new File(String.valueOf(apk)).getName()));
                break;
            case "POST /rest/uploadscreenshot.php":
            case "POST /rest/uploadthumbnailscreenshot.php":
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                storeParts(body, type.substring(type.indexOf("boundary=") + 9));
                send(exchange, 200, new byte[0]);
                break;
            default:
                send(exchange, 404, new byte[0]);
        }
    }

    /** Stores each part that carries a file name in the uploads folder; prints the other fields. */
    private void storeParts(byte[] body, String boundary) throws IOException {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            int nameAt = headers.indexOf("filename=\"");
            if (nameAt < 0) {
                System.out.println("[signage service stand-in]   field " + headers.trim() + " = " + content);
                continue;
            }
            String name = new File(headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10))).getName();
            uploads.mkdirs();
            Files.write(new File(uploads, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("[signage service stand-in]   stored " + new File(uploads, name));
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        SignageService service = new SignageService(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), new File(args[3]));
        service.start();
        System.out.println("[signage service stand-in] listening on 127.0.0.1:" + args[0]);
    }
}
