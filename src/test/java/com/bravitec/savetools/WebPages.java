package com.bravitec.savetools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * The web on this machine, for runs and tests: /web/NAME serves src/test/resources/web/NAME, and
 * /bytes/N/NAME serves N bytes (a picture or video of that size; the name only sets its type).
 */
public class WebPages {
    private final HttpServer http;

    public WebPages() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.startsWith("/bytes/")) {
            body = new byte[Integer.parseInt(path.split("/")[2])];
            new Random(body.length).nextBytes(body);
        } else if (path.startsWith("/web/")) {
            try (InputStream in = WebPages.class.getResourceAsStream(path)) {
                body = in == null ? null : in.readAllBytes();
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
