/*
 * Runs a JDK HttpServer on a free loopback port for the span of each test, answering every path
 * from one handler. Pages come from the classpath, and sized files are built in memory as PNG byte
 * streams, so a client sees both the requested length and a parseable image.
 */
package com.bravitec.savetools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The web on this machine, for runs and tests: /web/NAME serves src/test/resources/web/NAME, and
 * /bytes/N/NAME serves a file of N bytes (at least 70): a one-pixel PNG picture padded with a text
 * chunk, which also stands for a video. A JUnit rule: it serves while a test runs.
 */
public class WebPages extends ExternalResource {
    /**
     * Created in before and stopped in after; url works only between the two.
     */
    private HttpServer http;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    @Override
    protected void after() {
        // Stops with no delay so the next test can start its own server at once.
        http.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /**
     * Builds a picture whose total length is exactly size bytes.
     */
    private static byte[] picture(int size) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0});
        ByteArrayOutputStream pixel = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixel)) {
            deflate.write(new byte[] {0, (byte) 0xe5, 0x39, 0x35});
        }
        chunk(png, "IDAT", pixel.toByteArray());
        // Each chunk adds 12 bytes around its data (length, type, CRC), and two chunks still
        // follow, tEXt and IEND, hence the two 12s; a size too small gives a negative length and
        // throws.
        byte[] text = new byte[size - png.size() - 12 - 12];
        Arrays.fill(text, (byte) 'x');
        // A tEXt chunk needs a zero byte after its keyword, here seven x characters, so the filler
        // must be at least 8 bytes long.
        text[7] = 0;
        chunk(png, "tEXt", text);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG requires.
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.startsWith("/bytes/")) {
            // Splitting /bytes/N/NAME on slashes gives an empty first part, so index 2 is N; a
            // non-number throws NumberFormatException.
            body = picture(Integer.parseInt(path.split("/")[2]));
        } else if (path.startsWith("/web/")) {
            // The path, leading slash included, is looked up from the classpath root, and a
            // missing resource leaves body null.
            try (InputStream in = WebPages.class.getResourceAsStream(path)) {
                body = in == null ? null : in.readAllBytes();
            }
        }
        if (body == null) {
            // Length -1 sends the 404 with no body.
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
