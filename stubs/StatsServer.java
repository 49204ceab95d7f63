// Stand-in for the stats server, which cannot be had here: it answers 200 to every POST and prints
// what it received. Run: java stubs/StatsServer.java [port]   (127.0.0.1, default port 9411)

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StatsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9411;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String text;
            try {
                text = "application/octet-stream".equals(contentType) ? decode(body) : new String(body, StandardCharsets.UTF_8);
            } catch (IOException e) {
                text = "undecodable stream of " + body.length + " bytes: " + e;
            }
            synchronized (System.out) {
                System.out.println("== " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1));
                System.out.println(text);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("stats server stand-in on http://127.0.0.1:" + port);
    }

    /** A minute's stream, read in the order ServerMetrics and URLMetrics write it. */
    static String decode(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        long minute = in.readLong();
        StringBuilder out = new StringBuilder("minute " + minute + " (" + Instant.ofEpochMilli(minute) + ")\n");
        Map<Short, String> destinations = new HashMap<>();
        for (int count = in.readShort(); count > 0; count--) {
            short id = in.readShort();
            destinations.put(id, in.readUTF() + " callType " + in.readShort());
            out.append("destination ").append(id).append(": ").append(destinations.get(id)).append('\n');
        }
        for (int urls = in.readShort(); urls > 0; urls--) {
            out.append("url ").append(in.readUTF()).append(" group '").append(in.readUTF()).append("' type ").append(in.readInt())
                    .append(" source '").append(in.readUTF()).append("'\n  slots [total, failed, securityFailed, rx, tx, responseTime, cpuTime, memory] ")
                    .append(slots(in)).append('\n');
            for (int buckets = in.readShort(); buckets > 0; buckets--) {
                short bucket = in.readShort();
                out.append("  histogram ").append(bucket * 100).append('-').append(bucket * 100 + 99).append(" ms: ").append(in.readShort()).append('\n');
            }
            for (int dests = in.readShort(); dests > 0; dests--) {
                out.append("  destination ").append(destinations.get(in.readShort()))
                        .append(" [requests, calls, connectionCalls, failedCalls, failedConnectionCalls, rx, tx, callTime, connectionCallTime] ")
                        .append(slots(in)).append('\n');
            }
            for (int users = in.readShort(); users > 0; users--) {
                out.append("  user ").append(in.readLong()).append(" org ").append(in.readLong()).append(' ').append(slots(in)).append('\n');
            }
        }
        return out.toString();
    }

    private static String slots(DataInputStream in) throws IOException {
        long[] slots = new long[in.readShort()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = in.readLong();
        }
        return Arrays.toString(slots);
    }
}
