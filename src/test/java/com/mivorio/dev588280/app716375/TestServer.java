/*
 * A loopback HTTP server for tests, listening on a free port chosen at start. serve and handle
 * register contexts and return the server, so calls can be chained. Every request is counted
 * before its handler runs, so tests can tell how many requests arrived.
 */
package com.mivorio.dev588280.app716375;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: an HTTP server on this machine's loopback, serving fixed bodies per path and
 * counting the requests.
 */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default; url
        // reads back the port actually chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, final String contentType, final byte[] body) {
        return handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The exact body length is sent as the content length, so the client reads the
                // whole body and then sees it end.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    TestServer handle(String path, final HttpHandler handler) {
        // HttpServer matches a context by path prefix, and registering the same path twice throws.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                handler.handle(exchange);
            }
        });
        return this;
    }

    /**
     * Fills the body with a repeating pattern of i*7 truncated to a byte, giving deterministic
     * bytes that are not all the same.
     */
    static byte[] bytes(int count) {
        byte[] body = new byte[count];
        for (int i = 0; i < count; i++)
            body[i] = (byte) (i * 7);
        return body;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges that are still open.
        server.stop(0);
    }
}
