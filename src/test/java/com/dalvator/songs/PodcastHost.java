package com.dalvator.songs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The stand-in podcast host for tests: serves a folder (stubs/podcast-host by default) on
 * 127.0.0.1:8765, or with port 0 on a free port. Options, set before listen(): a gate, for which
 * each request first counts down requested and then waits; typed answers (audio/wav, *.html as a
 * page); bodies padded to a size; holds, where answers under a path stop at offsets until release
 * is counted down (held counts down at each stop).
 */
final class PodcastHost {
    static final File FILES = new File("stubs/podcast-host");
    static final int PORT = 8765;

    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch held = new CountDownLatch(1);
    private final HttpServer server;
    private final File root;
    private CountDownLatch gate;
    private boolean typed;
    private int size = -1;
    private String heldPath;
    private CountDownLatch release;
    private int[] holds = {};

    PodcastHost(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    static PodcastHost start() throws IOException {
        return new PodcastHost(PORT, FILES).listen();
    }

    PodcastHost gate(CountDownLatch gate) {
        this.gate = gate;
        return this;
    }

    /** Answers with a Content-Type: audio/wav, text/plain for 404, and *.html as a 200 text/html page. */
    PodcastHost typed() {
        typed = true;
        return this;
    }

    /** Files padded (or cut) to size bytes. */
    PodcastHost sized(int size) {
        this.size = size;
        return this;
    }

    /**
     * Answers under path (itself left out of the file's path; "/" for all) stop after each offset
     * until release has been counted down once more.
     */
    PodcastHost hold(String path, CountDownLatch release, int... offsets) {
        heldPath = path;
        this.release = release;
        holds = offsets;
        return this;
    }

    PodcastHost listen() {
        server.start();
        return this;
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        requested.countDown();
        waitUntil(gate, 0);
        String path = exchange.getRequestURI().getPath();
        boolean slow = heldPath != null && path.startsWith(heldPath);
        File file = new File(root, slow ? path.substring(heldPath.length() - 1) : path);
        byte[] body = typed && path.endsWith(".html") ? "<html>Not here</html>".getBytes()
                : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        if (body != null && size >= 0) {
            body = Arrays.copyOf(body, size);
        }
        if (typed) {
            exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain"
                    : path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int from = 0;
            for (int i = 0; body != null && slow && i < holds.length; i++) {
                out.write(body, from, holds[i] - from);
                out.flush();
                held.countDown();
                waitUntil(release, holds.length - 1 - i);
                from = holds[i];
            }
            if (body != null) {
                out.write(body, from, body.length - from);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Waits (10 s at most) until the latch is down to count. */
    private static void waitUntil(CountDownLatch latch, long count) {
        long end = System.currentTimeMillis() + 10000;
        while (latch != null && latch.getCount() > count && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
