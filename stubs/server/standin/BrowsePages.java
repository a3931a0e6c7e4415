// Stand-in for www.youtube.com's list pages (home "/", "/feed/trending", "/results" with pages),
// its sponsored-result count link ("/pagead/count") and the i.ytimg.com video thumbnails
// ("/vi/ID/mqdefault.jpg"). Pages list the catalogue's videos by their lists column.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BrowsePages implements StandIn.Site {
    static final int PAGE_SIZE = 4;
    /** Sponsored-result clicks counted per video id. */
    public static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();
    /** While set, the list pages answer 500. */
    public static volatile boolean failing;

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        if (request.host.equals("i.ytimg.com") && request.path.matches("/vi/[^/]+/mqdefault\\.jpg")) {
            String id = request.path.split("/")[2];
            if (StandIn.row("video", id) == null) return false;
            // The thumbnail is a generated PNG sent as image/png, where i.ytimg.com serves a JPEG
            // picture of the video at this path.
            request.send(200, "image/png", StandIn.png(id, 64, 36));
            return true;
        }
        if (!request.host.equals("www.youtube.com")) return false;
        if (request.path.equals("/pagead/count")) {
            COUNTS.merge(request.params.get("id"), 1, Integer::sum);
            request.send(200, "image/png", StandIn.png("FFFFFF", 1, 1));
            return true;
        }
        List<String[]> shown;
        if (request.path.equals("/")) {
            shown = videos("home", "");
        } else if (request.path.equals("/feed/trending")) {
            shown = videos("trending", "");
        } else if (request.path.equals("/results") && request.params.containsKey("search_query")) {
            String query = request.params.get("search_query");
            String pageParam = request.params.get("page");
            int page = pageParam == null ? 1 : Integer.parseInt(pageParam);
            List<String[]> results = new ArrayList<>();
            for (String[] video : videos("", query)) if (!sponsored(video)) results.add(video);
            shown = new ArrayList<>();
            // the sponsored videos matching the query head the first page
            if (page == 1) for (String[] video : videos("sponsored", query)) shown.add(video);
            int from = Math.min((page - 1) * PAGE_SIZE, results.size());
            shown.addAll(results.subList(from, Math.min(from + PAGE_SIZE, results.size())));
        } else {
            return false;
        }
        if (failing) {
            request.send(500, "text/plain", "failing");
            return true;
        }
        StringBuilder body = new StringBuilder(AccountPages.masthead(request));
        for (String[] video : shown) {
            String lockup = StandIn.lockup(video);
            if (sponsored(video)) {
                int end = lockup.lastIndexOf("</div>");
                lockup = lockup.substring(0, end) + "<a class=\"ad-badge\" href=\"/pagead/count?id=" + video[0]
                        + "\">Ad</a>" + lockup.substring(end);
            }
            body.append(lockup);
        }
        request.html(body.toString());
        return true;
    }

    /** Catalogue videos in order whose lists hold the list ("" for any) and whose title holds every query word. */
    private static List<String[]> videos(String list, String query) {
        List<String[]> found = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (String[] video : StandIn.rows("video")) {
            if (!list.isEmpty() && !lists(video).contains(list)) continue;
            boolean all = true;
            // A video matches only when every lowercased query word appears in its title, and
            // results keep catalogue order. YouTube's search also looks beyond titles and ranks
            // what it finds.
            for (String word : words) all &= video[1].toLowerCase(Locale.ROOT).contains(word);
            if (all) found.add(video);
        }
        return found;
    }

    private static List<String> lists(String[] video) {
        return video.length > 6 ? List.of(video[6].split(",")) : List.of();
    }

    private static boolean sponsored(String[] video) {
        return lists(video).contains("sponsored");
    }
}
