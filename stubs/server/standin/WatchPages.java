// Stand-in for www.youtube.com watch pages (title, channel, views, stream list), the media files
// their streams name (/videoplayback), channel video pages (/channel/ID/videos) and channel logos
// (i.ytimg.com/channel/ID.png). Videos listed in a `webmonly` catalogue row have no mp4 stream.
package standin;

import java.io.IOException;

class WatchPages implements StandIn.Site {

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        boolean youtube = request.host.equals("www.youtube.com") || request.host.equals("m.youtube.com");
        if (youtube && request.path.equals("/watch")) {
            String[] video = StandIn.row("video", String.valueOf(request.params.get("v")));
            if (video == null) return false;
            String[] channel = StandIn.row("channel", video[2]);
            StringBuilder streams = new StringBuilder();
            for (String type : StandIn.row("webmonly", video[0]) == null ? new String[]{"mp4", "webm"} : new String[]{"webm"}) {
                streams.append("<li><a class=\"stream\" data-type=\"").append(type)
                        .append("\" href=\"https://www.youtube.com/videoplayback?id=").append(video[0])
                        .append("&amp;type=").append(type).append("\">").append(type).append("</a></li>");
            }
            request.html("<span class=\"watch-title\">" + video[1] + "</span>"
                    + "<div class=\"yt-user-info\"><a href=\"/channel/" + channel[0] + "\">" + channel[1] + "</a></div>"
                    + "<span class=\"video-time\">" + StandIn.duration(Integer.parseInt(video[3])) + "</span>"
                    + "<div class=\"watch-view-count\">" + String.format("%,d", Long.parseLong(video[4])) + " views</div>"
                    + "<ul class=\"streams\">" + streams + "</ul>");
            return true;
        }
        if (youtube && request.path.equals("/videoplayback")) {
            String[] video = StandIn.row("video", String.valueOf(request.params.get("id")));
            String type = request.params.get("type");
            if (video == null || !("mp4".equals(type) || "webm".equals(type))) return false;
            if (type.equals("mp4") && StandIn.row("webmonly", video[0]) != null) return false;
            // The length is duration × 100 bytes, filled with random bytes seeded only from the
            // id, so mp4 and webm give identical bytes. Real videoplayback answers carry encoded
            // media.
            byte[] media = new byte[Integer.parseInt(video[3]) * 100];
            java.util.Random bytes = new java.util.Random(video[0].hashCode());
            bytes.nextBytes(media);
            request.send(200, "video/" + type, media);
            return true;
        }
        if (youtube && request.path.matches("/channel/[^/]+/videos")) {
            String[] channel = StandIn.row("channel", request.path.split("/")[2]);
            if (channel == null) return false;
            StringBuilder page = new StringBuilder("<img class=\"channel-header-profile-image\" title=\"" + channel[1]
                    + "\" src=\"https://i.ytimg.com/channel/" + channel[0] + ".png\">");
            for (String[] video : StandIn.rows("video")) {
                if (video[2].equals(channel[0])) page.append(StandIn.lockup(video));
            }
            request.html(page.toString());
            return true;
        }
        if (request.host.equals("i.ytimg.com") && request.path.matches("/channel/[^/]+\\.png")) {
            String id = request.path.substring(9, request.path.length() - 4);
            if (StandIn.row("channel", id) == null) return false;
            request.send(200, "image/png", StandIn.png(id, 88, 88));
            return true;
        }
        return false;
    }
}
