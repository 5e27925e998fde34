/*
 * Stands in for the config servers the code fetches from (ad configs, revenue thresholds, SDK
 * configs): a small HTTP server on 127.0.0.1 serving the files of one folder by request path
 * (the query is ignored; a missing file is a 404). Point fetches at it with
 * System.setProperty(DGAdConfigServer.PROPERTY, server.url()). It records each request it gets.
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigServer {
    private final HttpServer server;
    private final File root;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private ConfigServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the folder on a free port of 127.0.0.1. */
    public static ConfigServer start(File root) throws IOException {
        return new ConfigServer(root);
    }

    /** Scheme, host and port, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        File file = new File(root, path);
        byte[] body;
        int status;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            body = "not found".getBytes("UTF-8");
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
