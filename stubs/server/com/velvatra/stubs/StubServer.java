/*
 * Runs one HTTP server on a free loopback port and sends every request through a single handler,
 * which chooses the probe, analytics or file answer by path. Analytics queries and bodies are kept
 * under the instance lock, and stop ends the server without waiting.
 */
package com.velvatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the servers the app talks to, on this machine only: the remote config host (files
 * under stubs/server/www, with ${base} replaced by this server's address), the connectivity probe
 * (/generate_204 answers 204 with no body) and the analytics server (/i and /o accept anything
 * and keep what they were sent, for tests to read).
 */
public final class StubServer {
    private final HttpServer server;
    private final Path root;
    private final List<String> analytics = new ArrayList<>();

    private StubServer(Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start() throws IOException {
        return new StubServer(Paths.get(System.getProperty("stubs.www", "stubs/server/www")));
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public synchronized String analyticsReceived() {
        return String.join("\n", analytics);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/generate_204")) {
            exchange.getResponseHeaders().set("Content-Length", "0");
            exchange.sendResponseHeaders(204, -1);
        } else if (path.equals("/i") || path.startsWith("/o/")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                analytics.add(java.net.URLDecoder.decode(exchange.getRequestURI().getRawQuery() + "&" + body, "UTF-8"));
            }
            send(exchange, 200, "{\"result\":\"Success\"}");
        } else {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                send(exchange, 200, text.replace("${base}", url("")));
            } else {
                send(exchange, 404, "");
            }
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
