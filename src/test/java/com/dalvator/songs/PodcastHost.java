package com.dalvator.songs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in podcast host for tests: serves a folder (stubs/podcast-host by default) on
 * 127.0.0.1:8765. With a gate, each request first counts down requested and then waits for gate.
 */
final class PodcastHost {
    static final File FILES = new File("stubs/podcast-host");

    final CountDownLatch requested = new CountDownLatch(1);
    private final HttpServer server;

    PodcastHost(final File root, final CountDownLatch gate) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    static PodcastHost start() throws IOException {
        return new PodcastHost(FILES, null);
    }

    void stop() {
        server.stop(0);
    }
}
