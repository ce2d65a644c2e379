/*
 * Stand-in for the podcast's web host (feed, episode files, live-stream status page), which can't be had
 * here: a small HTTP server on 127.0.0.1 serving the files of stubs/host/podcasthost/files/ by URL path.
 * The app reaches it through the JVM's proxy settings (http.proxyHost/http.proxyPort), never the outside.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/** Serves the files folder by path: GET and HEAD, Content-Type by extension, 404 for a missing file. */
public final class PodcastHost {
    private static final Path ROOT = Paths.get("stubs/host/podcasthost/files").toAbsolutePath().normalize();
    private static final Map<String, String> TYPES = Map.of(
            "xml", "text/xml", "wav", "audio/wav", "html", "text/html");
    private static int proxyPort;

    private PodcastHost() {
    }

    /** Starts a server on 127.0.0.1 at the given port (0: any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PodcastHost::serve);
        server.start();
        return server;
    }

    /** Starts one server on a free port, once, and points the JVM's http proxy at it; returns the port. */
    public static synchronized int startAsProxy() {
        if (proxyPort == 0) {
            try {
                proxyPort = start(0).getAddress().getPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        return proxyPort;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        // proxy-style requests carry an absolute URL: only its path names the file
        Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
        } else {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
