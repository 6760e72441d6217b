/*
 * Local replacement of the one YouTube Data API v3 endpoint the app calls, GET youtube/v3/search,
 * for machines that reach no Google server. It searches catalogue.tsv beside this file (a video
 * id, a tab and a title a line): a video matches when q is its id or when every word of q is in
 * its title. It answers maxResults (5 by default, 50 at most) of them from the offset that
 * pageToken gives, with a nextPageToken while more remain, in the fields the app asks for, and
 * serves thumbnail.png as every video's thumbnail. Run on its own from the project's root:
 *   java stubs/youtube/youtubereplacement/YouTubeReplacement.java [port]
 */
package youtubereplacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YouTubeReplacement {
    public static final Path FOLDER = Paths.get("stubs", "youtube", "youtubereplacement");
    private final HttpServer m_server;
    private final List<String[]> m_catalogue = new ArrayList<String[]>();
    private final byte[] m_thumbnail;

    public YouTubeReplacement(int port) throws IOException {
        for (String line : Files.readAllLines(FOLDER.resolve("catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) m_catalogue.add(line.split("\t", 2));
        }
        m_thumbnail = Files.readAllBytes(FOLDER.resolve("thumbnail.png"));
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/youtube/v3/search", this::search);
        m_server.createContext("/thumbnail/", this::thumbnail);
        m_server.start();
    }

    /**
     * The root URL to give the app's YouTube client.
     */
    public String rootUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    public void stop() {
        m_server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String q = query.containsKey("q") ? query.get("q").toLowerCase(Locale.ROOT).trim() : "";
        int max;
        int offset;
        try {
            max = Math.min(50, Integer.parseInt(query.containsKey("maxResults") ? query.get("maxResults") : "5"));
            offset = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        } catch (NumberFormatException e) {
            send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Invalid value\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String[]> found = new ArrayList<String[]>();
        for (String[] video : m_catalogue) {
            boolean match = video[0].equalsIgnoreCase(q);
            if (!match) {
                match = true;
                String title = video[1].toLowerCase(Locale.ROOT);
                for (String word : q.split("\\s+")) match &= title.contains(word);
            }
            if (match) found.add(video);
        }
        StringBuilder json = new StringBuilder("{");
        if (offset + max < found.size()) json.append("\"nextPageToken\":\"").append(offset + max).append("\",");
        json.append("\"items\":[");
        for (int i = offset; i < Math.min(found.size(), offset + max); i++) {
            String[] video = found.get(i);
            if (i > offset) json.append(',');
            json.append("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"").append(escape(video[0]))
                    .append("\"},\"snippet\":{\"title\":\"").append(escape(video[1]))
                    .append("\",\"thumbnails\":{\"default\":{\"url\":\"").append(rootUrl()).append("thumbnail/")
                    .append(escape(video[0])).append(".png\"}}}}");
        }
        json.append("]}");
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void thumbnail(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/thumbnail/".length());
        for (String[] video : m_catalogue) {
            if (name.equals(video[0] + ".png")) {
                send(exchange, 200, "image/png", m_thumbnail);
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parameters(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null) return result;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        YouTubeReplacement replacement = new YouTubeReplacement(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("YouTube replacement at " + replacement.rootUrl()
                + " (start the app with -Dyouwake.youtube.rootUrl=" + replacement.rootUrl() + ")");
    }
}
