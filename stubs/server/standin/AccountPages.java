// Stand-in for the account side of www.youtube.com (the masthead account picker, the account page,
// the subscriptions page and the account photo) and for the app's own servers
// links.example/social.php and app.example/update.php, which answer the JSON files named by the
// system properties standin.social / standin.update (default stubs/social.json, stubs/update.json).
package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

class AccountPages implements StandIn.Site {

    /** The catalogue account whose LOGIN_INFO cookie the request carries, or null. */
    static String[] account(StandIn.Request request) {
        String login = request.cookie("LOGIN_INFO");
        return login == null ? null : StandIn.row("account", login);
    }

    /** The masthead of www.youtube.com pages: the account picker when the request is logged in. */
    static String masthead(StandIn.Request request) {
        String[] account = account(request);
        if (account == null) return "";
        return "<div id=\"yt-masthead-account-picker\">"
                + "<div class=\"yt-masthead-picker-active-account\">" + account[2] + "</div>"
                + "<img class=\"yt-masthead-picker-photo\" src=\"https://www.youtube.com/account/photo?email="
                + URLEncoder.encode(account[2], StandardCharsets.UTF_8) + "\">"
                + "<div class=\"yt-masthead-picker-name\">" + account[1] + "</div></div>";
    }

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        if (request.is("links.example", "/social.php")) {
            json(request, System.getProperty("standin.social", "stubs/social.json"));
        } else if (request.is("app.example", "/update.php")) {
            json(request, System.getProperty("standin.update", "stubs/update.json"));
        } else if (!request.host.equals("www.youtube.com")) {
            return false;
        } else if (request.path.equals("/account")) {
            request.html(masthead(request));
        } else if (request.path.equals("/feed/channels")) {
            StringBuilder page = new StringBuilder(masthead(request));
            if (account(request) != null) {
                for (String[] subscription : StandIn.rows("subscription")) {
                    String[] channel = StandIn.row("channel", subscription[0]);
                    page.append("<div class=\"yt-lockup yt-lockup-channel\"><img class=\"channel-logo\" src=\"")
                            .append("https://i.ytimg.com/channel/").append(channel[0]).append(".png\">")
                            .append("<h3 class=\"yt-lockup-title\"><a href=\"/channel/").append(channel[0])
                            .append("\" title=\"").append(channel[1]).append("\">").append(channel[1])
                            .append("</a></h3></div>");
                }
            }
            request.html(page.toString());
        } else if (request.path.equals("/account/photo")) {
            for (String[] account : StandIn.rows("account")) {
                if (account[2].equals(request.params.get("email"))) {
                    request.send(200, "image/png", StandIn.png(account[3], 96, 96));
                    return true;
                }
            }
            request.send(404, "text/plain", "no such account");
        } else {
            return false;
        }
        return true;
    }

    /** Answers the JSON file as a PHP script echoes it (text/html), or 404 when it is missing. */
    private static void json(StandIn.Request request, String file) throws IOException {
        try {
            request.send(200, "text/html", Files.readString(Paths.get(file)));
        } catch (NoSuchFileException e) {
            request.send(404, "text/plain", "not found");
        }
    }
}
