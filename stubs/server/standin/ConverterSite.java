// Stand-in for convert2mp3.net: the form page with its hidden token (GET /en/), the convert
// answer whose div.span9 iframe carries the conversion key (POST /en/index.php?p=convert), the
// completion page (index.php?p=complete&id=youtube_ID&key=KEY) and the converted file
// (/en/file.php), whose bytes come from the video id and whose length from its catalogue duration.
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ConverterSite implements StandIn.Site {
    private static final String HOST = "convert2mp3.net";
    /** While set, the form page answers 500. */
    public static volatile boolean failing;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Conversion key → {video id, format}. */
    private final Map<String, String[]> conversions = new ConcurrentHashMap<>();

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        if (!request.host.equals(HOST)) return false;
        String p = request.params.getOrDefault("p", "");
        if (request.path.equals("/en/") && failing) {
            request.send(500, "text/plain", "failing");
        } else if (request.path.equals("/en/")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            request.html("<form method=\"post\" action=\"/en/index.php?p=convert\">"
                    + "<input type=\"hidden\" name=\"ctoken\" value=\"" + token + "\">"
                    + "<input type=\"text\" name=\"url\"><select name=\"format\"><option>mp3</option>"
                    + "<option>m4a</option><option>wma</option><option>mp4</option></select>"
                    + "<input type=\"hidden\" name=\"quality\" value=\"0\"><button>Convert</button></form>");
        } else if (request.path.equals("/en/index.php") && p.equals("convert")) {
            String id = videoId(request.params.getOrDefault("url", ""));
            String format = request.params.getOrDefault("format", "");
            if (!tokens.remove(request.params.getOrDefault("ctoken", "")) || StandIn.row("video", id) == null
                    || !format.matches("mp3|m4a|wma|mp4")) {
                refuse(request);
                return true;
            }
            String key = UUID.randomUUID().toString().replace("-", "");
            conversions.put(key, new String[]{id, format});
            request.html("<div class=\"row\"><div class=\"span9\"><h2>" + StandIn.row("video", id)[1] + "</h2>"
                    + "<iframe src=\"/en/progress.php?id=youtube_" + id + "&key=" + key + "\"></iframe></div></div>");
        } else if (request.path.equals("/en/index.php") && p.equals("complete")) {
            String[] job = job(request);
            if (job == null) {
                refuse(request);
                return true;
            }
            request.html("<div class=\"alert alert-success\"><h2>" + StandIn.row("video", job[0])[1] + "</h2>"
                    + "<a class=\"btn btn-success\" href=\"/en/file.php?id=youtube_" + job[0] + "&key="
                    + request.params.get("key") + "\">Download</a></div>");
        } else if (request.path.equals("/en/file.php")) {
            String[] job = job(request);
            if (job == null) {
                refuse(request);
                return true;
            }
            String[] video = StandIn.row("video", job[0]);
            boolean isVideo = job[1].equals("mp4");
            byte[] body = new byte[Integer.parseInt(video[3]) * (isVideo ? 200 : 50)];
            // The body is duration × 200 bytes for mp4 or × 50 otherwise (240 s of mp3 gives
            // 12,000 bytes), filled with random bytes seeded from id plus format. The real site
            // sends an encoded media file.
            new Random((job[0] + job[1]).hashCode()).nextBytes(body);
            request.exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + video[1] + "." + job[1] + "\"");
            request.send(200, isVideo ? "video/mp4" : "audio/" + job[1], body);
        } else {
            return false;
        }
        return true;
    }

    /** The conversion named by the request's key, if it belongs to the request's id. */
    private String[] job(StandIn.Request request) {
        String[] job = conversions.get(request.params.getOrDefault("key", ""));
        return job != null && ("youtube_" + job[0]).equals(request.params.get("id")) ? job : null;
    }

    private static String videoId(String url) {
        int v = url.indexOf("v=");
        String id = v >= 0 ? url.substring(v + 2) : url.substring(url.lastIndexOf('/') + 1);
        return id.replaceAll("[&#?].*", "");
    }

    private static void refuse(StandIn.Request request) throws IOException {
        request.send(403, "text/html", "<html><body><div class=\"alert alert-error\">"
                + "This video cannot be converted.</div></body></html>");
    }
}
