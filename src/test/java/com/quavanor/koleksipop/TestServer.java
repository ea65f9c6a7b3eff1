/*
 * Every request passes through one handler. It first waits on the gate for up to ten seconds, then
 * answers by path suffix. Tests open the gate either by counting it down or through close(), which
 * also stops the server.
 */
package com.quavanor.koleksipop;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server on a free port: /*.wav answers the given bytes as audio/x-wav, /*.html
 * as text/html, anything else is 404. While gate is held closed, answers wait for it.
 */
final class TestServer implements AutoCloseable {
    /**
     * With a count of 1, one countDown releases every waiting and later request, and the gate
     * stays open.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;
    private final byte[] body;

    TestServer(byte[] body, boolean open) throws IOException {
        this.body = body;
        if (open) {
            gate.countDown();
        }
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            try {
                // The await result is ignored, so a request still held after ten seconds is
                // answered anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to answer the request.
                Thread.currentThread().interrupt();
            }
            if (path.endsWith(".wav") || path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/x-wav" : "text/html");
                exchange.sendResponseHeaders(200, this.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(this.body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Opens the gate first, so any request still waiting is released before the server stops.
        gate.countDown();
        server.stop(0);
    }
}
