// Stand-in for the app's API server (not available here): a small HTTP server on this machine
// that serves the app config and the connection list from the data files beside it and takes
// reports, which it prints. "${port}" in a data file becomes its own port, so the listed servers
// point at this machine.
// Start: java stubs/server/apistub/ApiServer.java [port] [data dir]
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data files are read again on every request, so edits show up without a restart, and "${port}"
 * becomes the port actually bound, which also holds when 0 asks for a free one. With no executor
 * set, handlers run one at a time on the HttpServer's dispatcher thread. A context matches by path
 * prefix, and /report accepts any method.
 */
public class ApiServer {
    /** Each request as "METHOD /path", a report followed by its body. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path dataDir;

    public ApiServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app_config", exchange -> serve(exchange, "app_config.json"));
        server.createContext("/connections", exchange -> serve(exchange, "connections.json"));
        server.createContext("/report", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("report: " + report);
            requests.add("POST /report " + report);
            send(exchange, 200, "{\"ok\":true}");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange, String file) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        Path path = dataDir.resolve(file);
        if (Files.exists(path)) {
            send(exchange, 200, Files.readString(path).replace("${port}", String.valueOf(port())));
        } else {
            send(exchange, 404, "{}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        ApiServer server = new ApiServer(port, Path.of(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("API stand-in at " + server.url());
    }
}
