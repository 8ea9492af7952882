/*
 * Runs an embedded HTTP server that answers every path with the same 20000 generated bytes. The
 * content type is HTML for paths ending in .html and audio/mpeg otherwise. Each response sends its
 * first half and flushes it. Under /gated/, the handler then blocks on the shared latch before
 * sending the rest.
 */
package com.jalranex.mkiapp.music;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * Serves tracks on 127.0.0.1: /NAME.mp3 as audio, /NAME.html as a web page, and /gated/NAME.mp3 as
 * audio whose second half waits until open() is called.
 */
final class LocalServer implements AutoCloseable {
    /**
     * With a count of 1, one countDown releases every handler waiting now, and gated requests made
     * afterwards pass straight through.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;

    LocalServer(int port) throws IOException {
        // A backlog of 0 lets the JDK pick its system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Splitting at length / 2 and sending length - length / 2 covers odd lengths too;
                // for 20000 it is 10000 and 10000 bytes.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.startsWith("/gated/")) {
                    gate.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
            catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt during the wait is
                // wrapped.
                throw new IOException(e);
            }
        });
        server.start();
    }

    static byte[] body(String path) {
        byte[] body = new byte[20000];
        for (int i = 0; i < body.length; ++i) {
            // Each byte is the low 8 bits of the path's hash plus i, so a test can rebuild the
            // expected body from the path alone.
            body[i] = (byte) (path.hashCode() + i);
        }
        return body;
    }

    String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void open() {
        gate.countDown();
    }

    @Override
    public void close() {
        // Opening the gate first lets blocked handlers finish, since stop(0) does not wait for
        // exchanges.
        open();
        server.stop(0);
    }
}
