package com.garsatro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the project server (not served): serves project JSON, asset files and project
 * icons from a data folder (DATA/&lt;account&gt;/&lt;project&gt;/{project.json, icon.png, assets/...})
 * and accepts any POST (the region action), printing it. Every request is recorded.
 * Run: java stubs/server/com/garsatro/stubserver/ProjectServer.java stubs/data 18089
 */
public class ProjectServer {

    private final File mDataDir;
    private final int mPort;
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
    private HttpServer mServer;

    /**
     * One received request. Header names are matched ignoring case.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    public ProjectServer(File dataDir, int port) {
        mDataDir = dataDir;
        mPort = port;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleRequest(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public List<Request> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().isEmpty() ? "" : header.getValue().get(0));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(method, query == null ? path : path + "?" + query, headers, body);
        mRequests.add(request);

        if ("POST".equals(method)) {
            System.out.println(request.method + " " + request.path + "\n" + request.headers + "\n" + request.body);
            exchange.sendResponseHeaders(200, -1);
            return;
        }

        // /<kind>/<account>/<project>[/<rest>]
        String[] parts = path.split("/", 5);
        File file = null;
        String contentType = null;
        if ("GET".equals(method) && parts.length >= 4 && !path.contains("..")) {
            File projectDir = new File(new File(mDataDir, parts[2]), parts[3]);
            if ("projects".equals(parts[1]) && parts.length == 4) {
                file = new File(projectDir, "project.json");
                contentType = "application/json";
            } else if ("assets".equals(parts[1]) && parts.length == 5) {
                file = new File(new File(projectDir, "assets"), parts[4]);
            } else if ("icons".equals(parts[1]) && parts.length == 5 && "icon.png".equals(parts[4])) {
                file = new File(projectDir, "icon.png");
            }
        }
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (contentType == null) {
            contentType = URLConnection.guessContentTypeFromName(file.getName());
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType != null ? contentType : "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        ProjectServer server = new ProjectServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("Project server on port " + args[1] + " serving " + args[0]);
    }
}
