// Stand-in for the app's own server (ServerConfig.serverHost): answers the update check from its start values and records what is posted to it.
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    private final HttpServer server;
    private final boolean straightFromWebsite;
    private final int versionCode;
    private final Map<String, List<String>> posts = new HashMap<String, List<String>>();

    private StandInServer(int port, boolean straightFromWebsite, int versionCode) throws IOException {
        this.straightFromWebsite = straightFromWebsite;
        this.versionCode = versionCode;
        // Binds only the loopback address, so only the same machine can reach it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port); the update check answers straightFromWebsite and versionCode. */
    public static StandInServer start(int port, boolean straightFromWebsite, int versionCode) throws IOException {
        StandInServer standIn = new StandInServer(port, straightFromWebsite, versionCode);
        standIn.server.start();
        return standIn;
    }

    /** The value for ServerConfig.serverHost (system property messenger.server). */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies posted to path (e.g. "/ad-tracking", "/crash-report"), oldest first. */
    public synchronized List<String> getPosts(String path) {
        List<String> bodies = posts.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        int status = 200;
        // Any POST, on any path, is recorded and answered with 200 and an empty body.
        if ("POST".equals(exchange.getRequestMethod())) {
            String posted = read(exchange.getRequestBody());
            synchronized (this) {
                if (!posts.containsKey(path)) {
                    posts.put(path, new ArrayList<String>());
                }
                posts.get(path).add(posted);
            }
            body = "";
        } else if ("/messenger/program/update-app-straight-from-website".equals(path)) {
            body = String.valueOf(straightFromWebsite);
        } else if ("/messenger/program/version-code".equals(path)) {
            body = String.valueOf(versionCode);
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /** Usage: StandInServer [port (8087)] [straightFromWebsite (false)] [versionCode (0)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        boolean straight = args.length > 1 && Boolean.parseBoolean(args[1]);
        int version = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        StandInServer standIn = start(port, straight, version);
        System.out.println("Stand-in server on " + standIn.getHost() + " (run the app with -Dmessenger.server=" + standIn.getHost() + ")");
    }
}
