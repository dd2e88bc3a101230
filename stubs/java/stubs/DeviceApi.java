/*
 * Stand-in for the device's local REST API (http://127.0.0.1:8080 on the player's hardware, not
 * rebuilt here): it accepts GET and POST on /v1/led/front_led and /v1/led/side_led, and POST on
 * /v1/serial/enabled and /v1/serial/command, answering 200 and printing each body.
 * Run: java -cp target/classes stubs.DeviceApi [PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceApi {
    private static final List<String> LED = Arrays.asList("/v1/led/front_led", "/v1/led/side_led");
    private static final List<String> SERIAL = Arrays.asList("/v1/serial/enabled", "/v1/serial/command");
    private final HttpServer server;

    /** Every request received, as "METHOD PATH BODY". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public DeviceApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String request = method + " " + path + " " + body;
                System.out.println("[device API stand-in] " + request);
                requests.add(request);
                boolean known = LED.contains(path) && (method.equals("GET") || method.equals("POST"))
                        || SERIAL.contains(path) && method.equals("POST");
                byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(known ? 200 : 404, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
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

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new DeviceApi(port).start();
        System.out.println("[device API stand-in] listening on 127.0.0.1:" + port);
    }
}
