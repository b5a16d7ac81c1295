// Stand-in for the tracking endpoint, which can't be had here: it prints each event it receives,
// one line with the headers that the library sets and the JSON body, and answers 200.
// Run with the JDK alone: java stubs/Collector.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Collector {
    private static final String[] HEADERS = {"x-api-key", "Api-Token", "lpid", "lsid", "lsstart", "lsend", "uagent",
            "uid", "aid", "sid", "uem", "referrer_info", "expid", "sip", "vid"};

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            for (String name : HEADERS) {
                String value = exchange.getRequestHeaders().getFirst(name);
                if (value != null) {
                    line.append(" | ").append(name).append(": ").append(value);
                }
            }
            try (InputStream body = exchange.getRequestBody()) {
                line.append(" | body: ").append(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            System.out.println(line);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Collecting on http://localhost:" + port + "/");
    }
}
