// Stand-in for the servers the app talks to (www.youtube.com, i.ytimg.com, convert2mp3.net,
// links.example, app.example): one in-process HTTP (80) and HTTPS (443) server on the address that
// stubs/hosts gives those names. Every answer is computed from stubs/catalogue.tsv and the request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

    /** One part of the stand-in; answers the requests it knows and returns false for the rest. */
    public interface Site {
        boolean handle(Request request) throws IOException;
    }

    /** Rows of stubs/catalogue.tsv by their first column; each row holds the columns after it. */
    public static final Map<String, List<String[]>> CATALOGUE = new HashMap<>();
    static final Site[] SITES = {new BrowsePages(), new WatchPages(), new ConverterSite(), new AccountPages()};
    private static boolean started;
    /** Milliseconds every answer waits first, as over a slow network. */
    public static volatile long delay;

    public static synchronized void start() throws Exception {
        if (started) return;
        for (String line : Files.readAllLines(Paths.get("stubs/catalogue.tsv"))) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            CATALOGUE.computeIfAbsent(cols[0], k -> new ArrayList<>())
                    .add(java.util.Arrays.copyOfRange(cols, 1, cols.length));
        }
        InetAddress address = InetAddress.getByName(Files.readAllLines(Paths.get("stubs/hosts")).get(0).split("\\s+")[0]);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
            KeyStore keys = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream("target/stubs/server.jks")) {
                keys.load(in, "stubpass".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "stubpass".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Robolectric puts Conscrypt first among the providers, and its EC parameters reject
            // the binary curves the JDK's TLS classes list: initialise those classes without it.
            java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
            if (conscrypt != null) java.security.Security.removeProvider("Conscrypt");
            try {
                ssl.createSSLEngine();
            } finally {
                if (conscrypt != null) java.security.Security.insertProviderAt(conscrypt, 1);
            }
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", StandIn::dispatch);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
        } catch (BindException alreadyUp) {
            // another test sandbox of this JVM started the same stand-in
        }
        started = true;
    }

    public static List<String[]> rows(String kind) {
        return CATALOGUE.getOrDefault(kind, new ArrayList<>());
    }

    public static String[] row(String kind, String key) {
        for (String[] row : rows(kind)) if (row[0].equals(key)) return row;
        return null;
    }

    /** A video row of the catalogue as a list page shows it; parsers read the yt-lockup classes. */
    public static String lockup(String[] video) {
        String[] channel = row("channel", video[2]);
        return "<div class=\"yt-lockup yt-lockup-video\" data-context-item-id=\"" + video[0] + "\">"
                + "<span class=\"video-time\">" + duration(Integer.parseInt(video[3])) + "</span>"
                + "<img src=\"https://i.ytimg.com/vi/" + video[0] + "/mqdefault.jpg\">"
                + "<h3 class=\"yt-lockup-title\"><a href=\"/watch?v=" + video[0] + "\" title=\"" + video[1] + "\">"
                + video[1] + "</a></h3>"
                + "<div class=\"yt-lockup-byline\"><a href=\"/channel/" + channel[0] + "\">" + channel[1] + "</a></div>"
                + "<ul class=\"yt-lockup-meta-info\"><li>" + video[5] + "</li><li>"
                + String.format("%,d", Long.parseLong(video[4])) + " views</li></ul></div>";
    }

    public static String duration(int seconds) {
        return seconds >= 3600 ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** A small PNG of one solid colour taken from the seed (or given as RRGGBB). */
    public static byte[] png(String seed, int width, int height) throws IOException {
        // Six upper-case hex digits are read as the colour itself, so "FF0000" gives red. Any
        // other seed takes the low 24 bits of its hash. The real image hosts serve actual
        // pictures, not one flat colour.
        int rgb = seed.matches("[0-9A-F]{6}") ? Integer.parseInt(seed, 16) : seed.hashCode() & 0xFFFFFF;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            Thread.sleep(delay);
            for (Site site : SITES) if (site.handle(request)) return;
            request.send(404, "text/plain", "not found");
        } catch (Exception e) {
            request.send(500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** A request with its host, path, query and form parameters and cookies. */
    public static class Request {
        public final HttpExchange exchange;
        public final String host, path;
        public final Map<String, String> params = new HashMap<>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        private void parse(String encoded) {
            if (encoded == null) return;
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        public boolean is(String host, String path) {
            return this.host.equals(host) && this.path.equals(path);
        }

        public String cookie(String name) {
            String header = exchange.getRequestHeaders().getFirst("Cookie");
            if (header == null) return null;
            for (String part : header.split(";\\s*")) {
                if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
            }
            return null;
        }

        public void send(int status, String type, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }

        public void send(int status, String type, String body) throws IOException {
            send(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        public void html(String body) throws IOException {
            send(200, "text/html", "<html><body>" + body + "</body></html>");
        }
    }
}
