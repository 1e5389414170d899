// Stand-in for the iTunes search service: a small HTTP server on 127.0.0.1 over a catalog file
// (stubs/itunes-catalog.tsv: track, artist, album, genre, release date, art colour a line).
// "search?term=" answers the tracks whose track, artist and album hold every word of the term,
// in the service's JSON; their artworkUrl100 addresses (.../100x100bb.jpg) are served here at any
// WxH size as solid JPEG images of the track's colour. The host (tests, a run) starts it and points
// RetrofitFactory at it through the system property "search.service.url".
package com.apple.itunes;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The constructor loads the catalog, starts the server and publishes its address, which stop
 * clears; handle routes each request by path.
 */
public class SearchServer implements HttpHandler {

    private static final Pattern ART = Pattern.compile("/art/(\\d+)/(\\d+)x(\\d+)bb\\.jpg");

    private final List<String[]> catalog = new ArrayList<>();
    private final HttpServer server;
    private final String url;

    /** Starts serving the catalog on a free port of 127.0.0.1 and points the app at it. */
    public SearchServer(File catalogFile) throws IOException {
        for (String line : Files.readAllLines(catalogFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                catalog.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("search.service.url", url);
    }

    public void stop() {
        System.clearProperty("search.service.url");
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher art = ART.matcher(path);
        if (path.equals("/search")) {
            String query = exchange.getRequestURI().getRawQuery();
            String term = "";
            // Only term is read; the real service also honours parameters such as media, entity,
            // country and limit, and returns at most 50 results by default.
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("term=")) {
                    term = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
            send(exchange, 200, "application/json", search(term).getBytes(StandardCharsets.UTF_8));
        } else if (art.matches() && Integer.parseInt(art.group(1)) < catalog.size()) {
            String[] track = catalog.get(Integer.parseInt(art.group(1)));
            BufferedImage image = new BufferedImage(Integer.parseInt(art.group(2)), Integer.parseInt(art.group(3)),
                    BufferedImage.TYPE_INT_RGB);
            int colour = Integer.parseInt(track[5], 16);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            send(exchange, 200, "image/jpeg", jpeg.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String search(String term) {
        String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = 0; i < catalog.size() && !words[0].isEmpty(); i++) {
            String[] track = catalog.get(i);
            String text = (track[0] + " " + track[1] + " " + track[2]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                // Each result holds just these six fields; the real service adds more, such as
                // ids, prices and preview links.
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("trackName", track[0]);
                result.put("artistName", track[1]);
                result.put("collectionName", track[2]);
                result.put("primaryGenreName", track[3]);
                result.put("releaseDate", track[4]);
                result.put("artworkUrl100", url + "art/" + i + "/100x100bb.jpg");
                results.add(result);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resultCount", results.size());
        answer.put("results", results);
        return new Gson().toJson(answer);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
