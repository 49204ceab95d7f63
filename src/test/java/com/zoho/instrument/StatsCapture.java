/*
 * Runs a local HTTP server for tests and points the instrument.server system property at it, so
 * the agent's posts land in a shared list as "path text" strings. Binary bodies go through decode
 * first. Tests then poll the list with await and count. The list is written on the server's thread
 * and read on the test thread, so each access holds its monitor.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: takes the agent's POSTs on 127.0.0.1 and keeps each as "PATH TEXT", a minute's
 * stream decoded into lines.
 */
final class StatsCapture {

    final List<String> posts = new ArrayList<>();

    StatsCapture() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean binary = "application/octet-stream".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
            String post = exchange.getRequestURI().getPath() + " " + (binary ? decode(body) : new String(body, StandardCharsets.UTF_8));
            synchronized (posts) {
                posts.add(post);
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The property is process-wide, so a StatsCapture built later replaces this address.
        System.setProperty("instrument.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The first post that holds every part, waiting up to 20 s for it. */
    String await(String... parts) throws InterruptedException {
        // 200 passes with 100 ms sleeps make the 20 s limit, and each pass scans every post
        // received so far.
        for (int i = 0; i < 200; i++) {
            synchronized (posts) {
                for (String post : posts) {
                    if (Arrays.stream(parts).allMatch(post::contains)) {
                        return post;
                    }
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so this return only satisfies the String return type.
        return fail("no post with " + Arrays.toString(parts) + " in " + posts);
    }

    long count(String part) {
        synchronized (posts) {
            return posts.stream().filter(post -> post.contains(part)).count();
        }
    }

    /** A ServerMetrics stream as lines, destinations named ip/callType. */
    static String decode(byte[] bytes) throws IOException {
        // Reads a long minute, then a short count of destinations, each a short id, a UTF address
        // and a short call type, then a short count of URLs, each a UTF url, group, int type, UTF
        // source, slots, histogram buckets, destinations by id and user rows.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        StringBuilder out = new StringBuilder("minute " + in.readLong() + "\n");
        Map<Short, String> destinations = new HashMap<>();
        // Counts are shorts, and a zero or negative count skips its loop.
        for (int d = in.readShort(); d > 0; d--) {
            destinations.put(in.readShort(), in.readUTF() + "/" + in.readShort());
        }
        for (int u = in.readShort(); u > 0; u--) {
            out.append("url ").append(in.readUTF()).append(" group=").append(in.readUTF()).append(" type=").append(in.readInt())
                    .append(" source=").append(in.readUTF()).append(' ').append(slots(in)).append('\n');
            for (int h = in.readShort(); h > 0; h--) {
                out.append(" bucket ").append(in.readShort()).append(" hits ").append(in.readShort()).append('\n');
            }
            for (int d = in.readShort(); d > 0; d--) {
                // An id missing from the destination table prints as null.
                out.append(" dest ").append(destinations.get(in.readShort())).append(' ').append(slots(in)).append('\n');
            }
            for (int n = in.readShort(); n > 0; n--) {
                out.append(" user ").append(in.readLong()).append(" org ").append(in.readLong()).append(' ').append(slots(in)).append('\n');
            }
        }
        return out.toString();
    }

    private static String slots(DataInputStream in) throws IOException {
        // A slot list is a short length followed by that many longs, so [1, 0, 0, 0, 0, 250, 0, 0]
        // takes 2 + 8 × 8 = 66 bytes.
        long[] slots = new long[in.readShort()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = in.readLong();
        }
        return Arrays.toString(slots);
    }
}
