// Stand-in for the Firebase Storage server (not served): keeps the uploaded files in memory and
// serves them over HTTP on loopback (the JDK's com.sun.net.httpserver, 127.0.0.1, a free port,
// started on first upload, daemon threads). GET /o/<encoded path> answers the latest upload there.
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class StorageServer {

    private static final String PREFIX = "/o/";
    /**
     * Uploads live only in this map, so they are gone when the process ends and no other process
     * can read them, whereas Firebase Storage keeps uploaded files on its servers.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    private StorageServer() {
    }

    /** Stores bytes at path and answers the download URL. */
    static String put(String path, byte[] bytes) throws IOException {
        files.put(path, bytes);
        // The token in the URL is a fresh random value that serve never checks, so any request for
        // the right path gets the file, while Firebase Storage checks the download token.
        return "http://127.0.0.1:" + start().getAddress().getPort() + PREFIX
                + URLEncoder.encode(path, "UTF-8") + "?alt=media&token=" + UUID.randomUUID();
    }

    private static synchronized HttpServer start() throws IOException {
        if (server != null)
            return server;
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "storage-stand-in");
                t.setDaemon(true);
                return t;
            }
        }));
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                http.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = http;
        return server;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String raw = exchange.getRequestURI().getRawPath();
            byte[] body = raw.startsWith(PREFIX) ? files.get(decode(raw.substring(PREFIX.length()))) : null;
            boolean get = exchange.getRequestMethod().equals("GET");
            if (body == null || !(get || exchange.getRequestMethod().equals("HEAD"))) {
                exchange.sendResponseHeaders(body == null ? 404 : 405, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(body));
            exchange.sendResponseHeaders(200, get ? body.length : -1);
            if (get) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** From the file's first bytes: JPEG, PNG, GIF, WEBP, else plain bytes. */
    private static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8)
            return "image/jpeg";
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return "image/png";
        if (b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
            return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E')
            return "image/webp";
        return "application/octet-stream";
    }
}
